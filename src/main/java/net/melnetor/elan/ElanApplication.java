/*
 * Application subclass that starts the app's SDKs at launch, keeps itself as a static singleton,
 * and serves as a shared helper for app-wide state. Most methods are get/set pairs over
 * SharedPreferences kept in four stores: "elan", "Elan" (names differ only in case, so they are
 * separate files), a file named after the package, and the default preferences. It also manages
 * files in an Elan/cache folder on external storage and a badge.txt in internal storage, and holds
 * two progress dialogs, each tied to one activity at a time, plus the in-memory member and
 * chat-screen flag. onCreate must run first: it sets the instance returned by getInstance and the
 * Kakao adapter, sets the package-named prefs file used by the lock methods, and starts the
 * advertising-ID fetch that fills the device ID key.
 */
package net.melnetor.elan;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Random;

public class ElanApplication extends MultiDexApplication {
    /**
     * Keys for the package-named preferences file; of these, only KEY_USER_LOCK is read or written
     * in this class, and it holds APP_LOCK or APP_UNLOCK.
     */
    public static final String KEY_USER_LOCK_PASSWORD = "USER_LOCK_PASSWORD";
    public static final String KEY_USER_LOCK_TYPE = "USER_LOCK_TYPE";
    public static final String KEY_USER_LOCK = "USER_LOCK";
    public static final String APP_LOCK = "1";
    public static final String APP_UNLOCK = "0";

    /**
     * Null until onCreate runs, so getInstance and the Kakao adapter's context depend on onCreate
     * having run.
     */
    private static ElanApplication instance;

    /**
     * Stays 0 until setBackgroundIndex picks 0 or 1.
     */
    private int backgroundIndex = 0;

    /**
     * Set to the package name in onCreate; saveUnLock and loadLock open the preferences file with
     * this name.
     */
    private String prefsName = "";

    public int APP_REAL = 1;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * At most one dialog of each kind exists, owned by the activity it was last built for;
     * loadingTask and uploadingTask replace it when a different activity asks.
     */
    private ProgressDialog loadingDialog = null;
    private ProgressDialog uploadingDialog = null;

    /**
     * Kept in memory only and null until setMyInfo; the only part written to preferences is the
     * gender.
     */
    private Member myInfo = null;

    /**
     * Read by FirebaseInstanceIDService to choose between broadcasting a chat push to the open
     * chat screen and raising a notification.
     */
    private Boolean chatActivityRunning = false;

    /**
     * Tests FLAG_DEBUGGABLE in this package's own ApplicationInfo; if the lookup throws
     * NameNotFoundException, the result stays false.
     */
    private boolean isDebuggable() {
        Context context = getApplicationContext();
        PackageManager pm = context.getPackageManager();
        boolean isDebuggable = false;

        try {
            ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), 0);
            isDebuggable = (0 != (app.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return isDebuggable;
    }

    @Override
    public void onCreate() {
        // MultiDex is installed before super.onCreate and the SDK setup below, so classes in
        // secondary dex files can be loaded by then.
        MultiDex.install(this);
        super.onCreate();

        // Set before KakaoSDK.init, because KakaoConfigAdapter's application config returns
        // getInstance()'s context and would get null otherwise.
        instance = this;

        KakaoSDK.init(new KakaoConfigAdapter());

        Fabric.with(this, new Crashlytics());

        // The AdMob ID is read from a string resource.
        MobileAds.initialize(this, getString(R.string.admob_key_banner));

        if (!isDebuggable()) {
            APP_REAL = 1;
        }

        prefsName = getPackageName();

        // The ID is fetched off the main thread; onPostExecute stores it under DEVICE_ID.
        AdvertisingIdTask advertisingIdTask = new AdvertisingIdTask();
        advertisingIdTask.execute();
    }

    @Override
    public void onTerminate() {
        // Android does not call onTerminate on production devices, so this cleanup runs only in
        // emulated process environments.
        deleteElanCacheFiles();
        super.onTerminate();
    }

    public static ElanApplication getInstance() {
        return instance;
    }

    public String getInternalDir(Context context) {
        // The trailing separator lets callers append a bare file name, as the badge methods do
        // with "badge.txt".
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    public String getDir() {
        // Builds the external storage root plus "Elan/" and creates it if missing; a failed mkdirs
        // is not reported, and the path is returned anyway.
        File rootPath = Environment.getExternalStorageDirectory();
        String dir = rootPath.getAbsolutePath() + File.separator + "Elan" + File.separator;

        try {
            File dirFile = new File(dir);

            if (!dirFile.exists()) dirFile.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dir;
    }

    public String getElanCacheDir() {
        // Gives "<external root>/Elan/cache/"; getDir first makes sure the parent exists.
        String dir = getDir() + "cache" + File.separator;
        File file = new File(dir);

        if (!file.exists()) file.mkdirs();

        return dir;
    }

    @SuppressWarnings("deprecation")
    public Locale getLocale() {
        // Configuration.locale is deprecated, which the annotation silences; it returns the
        // primary locale only.
        return getResources().getConfiguration().locale;
    }

    public Location getCurrentLocation() {
        // Coordinates are stored as strings in "elan"; if none were saved, the "0" defaults give a
        // location at latitude 0, longitude 0.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        String lati = pref.getString("Lati", "0");
        String longi = pref.getString("Long", "0");
        Location sendLocation = new Location("");

        sendLocation.setLatitude(Double.valueOf(lati));
        sendLocation.setLongitude(Double.valueOf(longi));

        return sendLocation;
    }

    public void setCurrentLocation(Location location) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor;

        editor = pref.edit();
        // String.valueOf of a double parses back with Double.valueOf, so 37.5 is stored as "37.5"
        // and read back as 37.5.
        editor.putString("Lati", String.valueOf(location.getLatitude()));
        editor.putString("Long", String.valueOf(location.getLongitude()));
        editor.apply();
    }

    public void writeSNSAccount(String type, String idx, String email, String nick) {
        try {
            // Uses the "Elan" file (capital E), not "elan"; commit writes synchronously, so the
            // four values are on disk before this returns.
            SharedPreferences pref = getApplicationContext().getSharedPreferences("Elan", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor;

            editor = pref.edit();
            editor.putString("SNS", type);
            editor.putString("IDX", idx);
            editor.putString("EMAIL", email);
            editor.putString("NICK", nick);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each account getter opens "Elan" and falls back to a default if the key is missing: "N" for
     * SNS, "0" for IDX, an empty string for EMAIL and NICK.
     */
    public String getAccountType() {
        String result = "";

        try {
            SharedPreferences pref = getApplicationContext().getSharedPreferences("Elan", Context.MODE_MULTI_PROCESS);

            result = pref.getString("SNS", "N");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getAccountIdx() {
        String result = "";

        try {
            SharedPreferences pref = getApplicationContext().getSharedPreferences("Elan", Context.MODE_MULTI_PROCESS);

            result = pref.getString("IDX", "0");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getAccountEmail() {
        String result = "";

        try {
            SharedPreferences pref = getApplicationContext().getSharedPreferences("Elan", Context.MODE_MULTI_PROCESS);

            result = pref.getString("EMAIL", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getAccountNick() {
        String result = "";

        try {
            SharedPreferences pref = getApplicationContext().getSharedPreferences("Elan", Context.MODE_MULTI_PROCESS);

            result = pref.getString("NICK", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * makeCropFilePath hashes the token stored here to name its files.
     */
    public void writeAppToken(String appToken) {
        try {
            SharedPreferences pref = getApplicationContext().getSharedPreferences("Elan", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor;

            editor = pref.edit();
            editor.putString("APP_TOKEN", appToken);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getAppToken() {
        String result = "";

        try {
            SharedPreferences pref = getApplicationContext().getSharedPreferences("Elan", Context.MODE_MULTI_PROCESS);

            result = pref.getString("APP_TOKEN", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void writeDeviceId(String deviceId) {
        // Stored in the lowercase "elan" file, unlike the account values in "Elan".
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor;

        editor = pref.edit();
        editor.putString("DEVICE_ID", deviceId);
        editor.commit();
    }

    public String readDeviceId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        String deviceId = pref.getString("DEVICE_ID", "");

        return deviceId;
    }

    /**
     * Called from AdvertisingIdTask.onPostExecute on the main thread; whatever the task returned,
     * including the value left when the lookup failed, is written as the device ID.
     */
    public void invokeGoogleAdvertiseId(String adId) {
        writeDeviceId(adId);
    }

    /**
     * setMyInfo also calls this; readMySex returns "M" if nothing was written.
     */
    public void writeMySex(String sex) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor;

        editor = pref.edit();
        editor.putString("my_sex", sex);
        editor.commit();
    }

    public String readMySex() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        String sex = pref.getString("my_sex", "M");

        return sex;
    }

    /**
     * The key comes from the caller, and the face-detection pair writes ints to the same "elan"
     * file, so a key written by one pair is read back by the other. Reads of a missing key return
     * 0.
     */
    public void writeLabelDetection(String key, int count) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor;

        editor = pref.edit();
        editor.putInt(key, count);
        editor.apply();
    }

    public int readLabelDetection(String key) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        int count = pref.getInt(key, 0);

        return count;
    }

    public void writeFaceDetection(String key, int count) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor;

        editor = pref.edit();
        editor.putInt(key, count);
        editor.apply();
    }

    public int readFaceDetection(String key) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        int count = pref.getInt(key, 0);

        return count;
    }

    public void writeFirebaseToken(String token) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor;

        editor = pref.edit();
        editor.putString("firebase_token", token);
        editor.commit();
    }

    public String readFirebaseToken() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        String token = pref.getString("firebase_token", "");

        return token;
    }

    public void writeGoogleReview(boolean state) {
        // readGoogleReview returns true until false has been written.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor;

        editor = pref.edit();
        editor.putBoolean("GoogleReview", state);
        editor.apply();
    }

    public boolean readGoogleReview() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        boolean state = pref.getBoolean("GoogleReview", true);

        return state;
    }

    /**
     * Stores one long per caller-given key; readPayEventTime returns 0 for a key never written.
     */
    public void writePayEventTime(String key, long time) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor;

        editor = pref.edit();
        editor.putLong(key, time);
        editor.commit();
    }

    public long readPayEventTime(String key) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        long time = pref.getLong(key, 0);

        return time;
    }

    public void writeNextGo(String state) {
        // readNextGo returns "N" until a value has been written.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor;

        editor = pref.edit();
        editor.putString("NextGo", state);
        editor.commit();
    }

    public String readNextGo() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        String state = pref.getString("NextGo", "N");

        return state;
    }

    public void writeAlarmTime(long interval) {
        // Stored as a long; readAlarmTime returns 0 if unset.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor;

        editor = pref.edit();
        editor.putLong("alarm_interval", interval);
        editor.apply();
    }

    public long readAlarmTime() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        long time = pref.getLong("alarm_interval", 0);

        return time;
    }

    public void writeAlarmMaxCount(long maxCount) {
        // This key is written with putLong and must also be read with getLong; SharedPreferences
        // throws ClassCastException when the stored type and the getter don't match. It defaults
        // to 10 if unset.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor;

        editor = pref.edit();
        editor.putLong("alarm_max_count", maxCount);
        editor.apply();
    }

    public long readAlarmMaxCount() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        long count = pref.getLong("alarm_max_count", 10);

        return count;
    }

    // 알람 카운트 쓰기
    public void writeAlarmCount(int count) {
        // Unlike the max count, this key is an int, with 0 as the default.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor;

        editor = pref.edit();
        editor.putInt("alarm_count", count);
        editor.apply();
    }

    public int readAlarmCount() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        int count = pref.getInt("alarm_count", 0);

        return count;
    }

    // 옛날 사람 보여주기
    public void writePastPeopleTime(long interval) {
        // Stored as a long in "elan"; readPastPeopleTime returns 0 if unset.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor;

        editor = pref.edit();
        editor.putLong("past_people_interval", interval);
        editor.apply();
    }

    public long readPastPeopleTime() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_MULTI_PROCESS);
        long time = pref.getLong("past_people_interval", 0);

        return time;
    }

    // 포인트 관련
    public void writePoint(String point) {
        // The point is kept as a string in the "elan" file, opened here with MODE_PRIVATE;
        // readPoint returns "0" if unset.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        editor = pref.edit();
        editor.putString("CHERRY_POINT", point);
        editor.commit();
    }

    public String readPoint() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("elan", Context.MODE_PRIVATE);
        String point = pref.getString("CHERRY_POINT", "0");

        return point;
    }

    /**
     * Deletes only the files listed directly in the cache folder. If the folder cannot be listed,
     * the null array throws, and the catch below swallows it. A subfolder that still holds files
     * fails to delete, with no error raised.
     */
    public void deleteElanCacheFiles() {
        try {
            String directoryPath = getElanCacheDir();
            File file = new File(directoryPath);
            File[] files = file.listFiles();

            for (File aFile : files) {
                if (aFile.exists()) {
                    aFile.delete();
                }
            }

            // Sends a media scanner request for the cache folder path after the deletions.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(directoryPath)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls PackageManager's hidden freeStorageAndNotify by reflection. If the method is missing
     * or the call fails, the exception is only printed.
     */
    public void clearCache() {
        FreeStorageCallback fsCallback = new FreeStorageCallback();

        //---get hold of the package manager---
        PackageManager pm = getPackageManager();

        try {
            //---get hold of the freeStorageAndNotify method---
            Method m = pm.getClass().getMethod("freeStorageAndNotify", new Class[]{long.class, IPackageDataObserver.class});
            // Long.MAX_VALUE as the desired free space asks the system to free as much cache as it
            // can.
            long desiredFreeStorage = Long.MAX_VALUE;

            //---call the freeStorageAndNotify method---
            try {
                m.invoke(pm, desiredFreeStorage, fsCallback);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when badge.txt is missing. Otherwise it reads the whole file and parses it as a
     * decimal int, so a file holding "12" gives 12. Read failures leave 0, but text that is not a
     * number throws NumberFormatException, which neither catch below handles.
     */
    public int getBadgeCount() {
        int badgeCount = 0;
        String fileCountPath = getInternalDir(getApplicationContext()) + "badge.txt";
        File countFile = new File(fileCountPath);

        if (!countFile.exists()) {
            return 0;
        }

        try {
            int size = (int) countFile.length();
            byte[] bytes = new byte[size];

            FileInputStream fis = new FileInputStream(countFile);
            fis.read(bytes);
            fis.close();

            String image = new String(bytes, 0, size);
            badgeCount = Integer.valueOf(image);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return badgeCount;
    }

    public void setBadgeCount(int count) {
        try {
            // The ComponentName is used only for the package name; the class name sent in the
            // broadcast is LogoActivity's.
            ComponentName cName = new ComponentName(getApplicationContext(), getClass());
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

            intent.putExtra("badge_count_package_name", cName.getPackageName());
            intent.putExtra("badge_count_class_name", LogoActivity.class.getName());
            intent.putExtra("badge_count", count);
            sendBroadcast(intent);

            // Saved after the broadcast, so if building or sending the broadcast throws, badge.txt
            // keeps its old value.
            saveBadgeCount(count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * FileOutputStream truncates the file, so saving 7 over "12" leaves "7", which getBadgeCount
     * reads back as 7.
     */
    public void saveBadgeCount(int val) {
        String value = String.valueOf(val);
        String fileCountPath = getInternalDir(getApplicationContext()) + "badge.txt";
        File countFile = new File(fileCountPath);

        if (!countFile.exists()) {
            try {
                countFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            FileOutputStream fos = new FileOutputStream(countFile);
            fos.write(value.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getBackgroundIndex(){
        return backgroundIndex;
    }

    public void setBackgroundIndex(){
        // Seeded from the current time; nextInt(2) gives 0 or 1.
        Random rand = new Random(System.currentTimeMillis());

        backgroundIndex = rand.nextInt(2);
    }

    /**
     * The only lock writer here; loadLock returns APP_UNLOCK ("0") when nothing has been saved.
     */
    public void saveUnLock() {
        SharedPreferences pref = getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(KEY_USER_LOCK, APP_UNLOCK);
        editor.commit();
    }

    public String loadLock() {
        SharedPreferences pref = getSharedPreferences(prefsName, 0);
        String lock = pref.getString(KEY_USER_LOCK, APP_UNLOCK);

        return lock;
    }

    public Member getMyInfo() {
        return myInfo;
    }

    public void setMyInfo(Member info) {
        // info must not be null, since its gender is read and written to "elan" right after.
        myInfo = info;

        writeMySex(info.getGender());
    }

    public String getAlarm() {
        // Kept in the default preferences, not in "elan" or "Elan"; returns "Y" when unset.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("APP_ALARM", "Y");
    }

    public void setAlarm(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("APP_ALARM", value);
        editor.apply();
    }

    public String getMarketUrl() {
        // Default preferences again; linkMarket() opens the stored URL.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("APP_MARKET", "");
    }

    public void setMarketUrl(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("APP_MARKET", value);
        editor.apply();
    }

    public Boolean getChatActivityRunning() {
        return chatActivityRunning;
    }

    public void setChatActivityRunning(Boolean check) {
        chatActivityRunning = check;
    }

    // 현재 사용하고 있는 버전이 저장된 APP_VERSION 보다 작으면 true 리턴
    public boolean checkAppVersion() {
        // If the installed versionCode is 12 and "Elan" holds "15", this returns true. With no
        // stored value, "0" makes it false. A non-numeric value throws inside the try, so it also
        // returns false.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("Elan", Context.MODE_MULTI_PROCESS);
        String version = pref.getString("APP_VERSION", "0");
        boolean check = false;

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);

            if (info.versionCode < Integer.valueOf(version)) {
                check = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return check;
    }

    /**
     * The dialog is built for the activity passed in and reused while later calls pass the same
     * one; another activity gets a new dialog, after the old one is dismissed. Unlike the
     * uploading dialog, the user cannot cancel it.
     */
    public void loadingTask(Activity activity) {
        try {
            if (loadingDialog == null || loadingDialog.getOwnerActivity() != activity) {
                loadingDismiss();
                loadingDialog = new ProgressDialog(activity, R.style.MyTheme);
                loadingDialog.setOwnerActivity(activity);
                loadingDialog.setCancelable(false);
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            // Showing only when not already showing lets repeated calls for the same activity keep
            // a single visible dialog.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only hides the dialog and keeps the object, so a later loadingTask for the same activity
     * shows it again without rebuilding it.
     */
    public void loadingDismiss() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void uploadingTask(Activity activity) {
        try {
            // Built again for each new activity, as the loading dialog is.
            if (uploadingDialog == null || uploadingDialog.getOwnerActivity() != activity) {
                try {
                    uploadingDismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                uploadingDialog = new ProgressDialog(activity);
                uploadingDialog.setOwnerActivity(activity);
                uploadingDialog.setMessage("SENDING...");
                uploadingDialog.setCancelable(true);
                uploadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            if (!uploadingDialog.isShowing()) {
                uploadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void uploadingDismiss() {
        // Unlike loadingDismiss, this has no try, so exceptions from dismiss reach the caller;
        // uploadingTask wraps its own call for that reason.
        if (uploadingDialog != null && uploadingDialog.isShowing()) {
            uploadingDialog.dismiss();
        }
    }

    public String makeCropFilePath() {
        String fileName = "";
        final String DELIMITER = "_";

        // The name is the string ElanUtils.getMd5Hash returns for the app token, then "_", then
        // the current milliseconds; hash "ab12" at 12345 ms gives "<cache dir>ab12_12345".
        String md5Hash = ElanUtils.getMd5Hash(getAppToken());
        long nowTime = System.currentTimeMillis();

        fileName = String.format("%s%s%d", md5Hash, DELIMITER, nowTime);

        return getElanCacheDir() + fileName;
    }

    public void cancelNotification(Context context) {
        // cancelAll removes every notification this app has posted.
        NotificationManager notif = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        notif.cancelAll();
    }

    public void linkMarket() {
        String url = getMarketUrl();

        linkMarket(url);
    }

    public void linkMarket(String url) {
        // clearCache runs before the market link opens. The activity is started from the
        // application context, which requires FLAG_ACTIVITY_NEW_TASK.
        clearCache();

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    /**
     * The observer passed to the reflected freeStorageAndNotify call.
     */
    private class FreeStorageCallback extends IPackageDataObserver.Stub {

        @Override
        public void onRemoveCompleted(String packageName, boolean succeeded) {
            // Nothing to do once the storage has been freed
        }
    }

    private class AdvertisingIdTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try {
                // getAdvertisingIdInfo blocks and must not run on the main thread, which is why it
                // runs in doInBackground. On any caught failure, result keeps its initial value.
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());

                if (idInfo != null) {
                    result = idInfo.getId();
                }
            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play services
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread and passes the result to writeDeviceId through
            // invokeGoogleAdvertiseId.
            invokeGoogleAdvertiseId(result);
        }
    }

    /**
     * Configuration handed to KakaoSDK.init: every Kakao login type, individual approval, no
     * webview timer, no secure mode, and saved form data.
     */
    private static class KakaoConfigAdapter extends KakaoAdapter {
        @Override
        public ISessionConfig getSessionConfig() {
            return new ISessionConfig() {
                @Override
                public AuthType[] getAuthTypes() {
                    return new AuthType[]{AuthType.KAKAO_LOGIN_ALL};
                }

                @Override
                public boolean isUsingWebviewTimer() {
                    return false;
                }

                @Override
                public boolean isSecureMode() {
                    return false;
                }

                @Override
                public ApprovalType getApprovalType() {
                    return ApprovalType.INDIVIDUAL;
                }

                @Override
                public boolean isSaveFormData() {
                    return true;
                }
            };
        }

        @Override
        public IApplicationConfig getApplicationConfig() {
            return new IApplicationConfig() {
                @Override
                public Context getApplicationContext() {
                    // Resolved through the singleton on each call, so it needs onCreate to have
                    // set instance.
                    return ElanApplication.getInstance().getApplicationContext();
                }
            };
        }
    }
}

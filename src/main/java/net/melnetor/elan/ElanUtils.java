package net.melnetor.elan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the screens: font, date and time text, MD5 and Base64, bitmaps, the
 * FCM token, the chat notification and the external browser. Dates are "yyyy-MM-dd" and times
 * "HH:mm:ss", the two halves of the server's "date" value.
 */
public class ElanUtils {

    private static final String FONT_PATH = "font/NanumGothic.otf";
    private static final String CHAT_CHANNEL_ID = "elan_chat";

    public static Typeface changeFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(), FONT_PATH);
    }

    /**
     * Gives every TextView under view (buttons and edit texts included) the app font.
     */
    public static void setGlobalFont(Context context, View view) {
        applyFont(changeFont(context), view);
    }

    private static void applyFont(Typeface typeface, View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(typeface, group.getChildAt(i));
            }
        }
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /** Today as "yyyy-MM-dd", the format of ChatMessage's date line. */
    public static String getCurrentDate() {
        return now("yyyy-MM-dd");
    }

    /** Now as "HH:mm:ss", the format of ChatMessage's time line. */
    public static String getCurrentTime() {
        return now("HH:mm:ss");
    }

    /**
     * The moment of a date line and a time line ("yyyy-MM-dd", "HH:mm:ss" or the server's
     * "HH:mm"), in milliseconds since the epoch: the unit in which ChatActivity counts its 10000
     * retry timeout, which it polls once a second.
     */
    public static long getMillisFromDate(String date, String time) throws ParseException {
        if (time.length() == 5) {
            time = time + ":00";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.parse(date + " " + time).getTime();
    }

    /** Today as "yyyyMMdd", used in file names and payloads. */
    public static String getCurrentToday() {
        return now("yyyyMMdd");
    }

    /** Now as "yyyy-MM-dd HH:mm:ss", the format dayBetween parses. */
    public static String getCurrentDateTime() {
        return now("yyyy-MM-dd HH:mm:ss");
    }

    /** Whole days from from to to, both "yyyy-MM-dd HH:mm:ss". */
    public static long dayBetween(String from, String to) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        long diff = format.parse(to).getTime() - format.parse(from).getTime();
        return diff / (24L * 60 * 60 * 1000);
    }

    /** A countdown or duration as "HH : mm : ss", for example 3725 gives "01 : 02 : 05". */
    public static String getTimeFromSeconds(int seconds) {
        return String.format(Locale.getDefault(), "%02d : %02d : %02d",
                seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /** Runtime permissions are asked from API 23 (Marshmallow). */
    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Lower-case hex MD5 of the UTF-8 text, "" on failure. */
    public static String getMd5Hash(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Lower-case hex MD5 of the file's bytes, "" when it cannot be read. */
    public static String getMD5fromFile(String path) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    md.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return toHex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Size in bytes; 0 when the file is missing or the path is null. */
    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        return new File(path).length();
    }

    /**
     * Writes an upright JPEG copy of a photo whose EXIF orientation says it is rotated, into the
     * cache dir under the app token's hash and the current millis, and returns its path. The
     * source path comes back unchanged when no rotation is needed or the copy fails.
     */
    public static String rotatePicture(String path, String appToken) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int angle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                angle = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                angle = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                angle = 270;
            }
            if (angle == 0) {
                return path;
            }

            Bitmap src = BitmapFactory.decodeFile(path);
            Matrix matrix = new Matrix();
            matrix.setRotate(angle);
            Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            if (rotated != src) {
                src.recycle();
            }

            String dst = String.format(Locale.getDefault(), "%s%s_%d",
                    ElanApplication.getInstance().getElanCacheDir(), getMd5Hash(appToken), System.currentTimeMillis());
            FileOutputStream out = new FileOutputStream(dst);
            try {
                rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
                rotated.recycle();
            }
            return dst;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return path;
    }

    /** Scales the bitmap down so that its longer side is maxSize; a smaller one is returned as is. */
    public static Bitmap resizeBitmapImage(Bitmap source, int maxSize) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return source;
        }

        float ratio = (float) maxSize / Math.max(width, height);
        return Bitmap.createScaledBitmap(source, Math.round(width * ratio), Math.round(height * ratio), true);
    }

    /** The bitmap cut to the circle inscribed in it; the rest is transparent. */
    public static Bitmap getRoundedBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return output;
    }

    /** Downloads and decodes the image on the calling thread; null on failure. */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(src).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int DPtoPixel(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /** Base64 without line breaks of the UTF-8 text, "" on failure. */
    public static String encodeBase64(String text) {
        try {
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** A key unique to one outgoing message, which the 6006 reply echoes as local_Key. */
    public static String makeTransactionKey(String appToken) {
        return getMd5Hash(String.format("%s_%s", appToken, UUID.randomUUID()));
    }

    /**
     * Posts a notification for a message in another room. Its id is the room idx, which
     * ChatActivity cancels on opening the room, and a tap opens that room with BACK_STACK "1", so
     * Back then goes through LogoActivity.
     */
    public static void notifyUserTextChat(Context context, String fromNick, ChatMessage message) {
        String roomIdx = String.valueOf(message.getRoomIdx());

        MessageItem room = new MessageItem();
        room.setIdx(roomIdx);
        room.setUid(message.getFromUid());
        room.setNickname(fromNick);
        room.setAge(message.getFromAge());
        room.setProfileUrl(message.getFromProfile());

        Intent intent = new Intent(context, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ChatActivity.KEY_ROOM, room);
        intent.putExtra(ChatActivity.KEY_BACK_STACK, "1");

        int id = Integer.valueOf(roomIdx).intValue();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHAT_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(fromNick)
                .setContentText(message.getContent())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        manager.notify(id, builder.build());
    }

    /**
     * Fetches the FCM token in the background and stores it with writeFirebaseToken. Without
     * Firebase or a network nothing is stored and the token read later stays as it was.
     */
    public static void getFirebaseToken() {
        try {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult result) {
                            ElanApplication.getInstance().writeFirebaseToken(result.getToken());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Opens url in an external app; false when nothing can show it. */
    public static boolean startBasicBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

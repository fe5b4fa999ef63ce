package net.melnetor.elan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import backend.ElanBackend;

import cafe.adriel.androidaudiorecorder.AudioRecorderActivity;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against the backend replacement, started once in this JVM on the
 * port that web_real_url names. Users other than the one under test are made through the backend
 * with the app's own JsonRequests bodies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ElanTestCase {

    protected static ElanBackend backend;
    protected ElanApplication app;

    @Before
    public void startApp() throws Exception {
        if (backend == null) {
            backend = ElanBackend.start(18765);
        }
        backend.setConfig("isServiceRun", true);
        app = (ElanApplication) RuntimeEnvironment.getApplication();
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Robolectric.setupContentProvider(FileProvider.class);
    }

    /** Takes the backend off the network, as a lost connection does; the next test starts it again. */
    protected static void offline() {
        backend.stop();
        backend = null;
    }

    /** Waits for the error toast of a failed upload and checks that its progress dialog closed. */
    protected void assertUploadFailed() throws Exception {
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> app.getString(R.string.msg_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
    }

    /** Idles the main looper until the condition holds: HTTP replies arrive on worker threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Waits for the activity to start another one and returns its intent. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    protected String url(int pathRes) {
        return ApiUrls.getHost(app) + app.getString(pathRes);
    }

    /** A request to the backend, sent and answered as the app's HttpClient does it. */
    protected static JSONObject call(String method, String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        return new JSONObject(read(conn.getInputStream()));
    }

    protected static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
        in.close();
        return buffer.toString("UTF-8");
    }

    /** Stores a small PNG of one colour in the backend's file storage and returns its URL. */
    protected String uploadPhoto(int color) throws Exception {
        String photoUrl = app.getString(R.string.firebase_storage_photo) + "/" + UUID.randomUUID() + ".png";
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpURLConnection conn = (HttpURLConnection) new URL(photoUrl).openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "image/png");
        conn.getOutputStream().write(png.toByteArray());
        conn.getOutputStream().close();
        read(conn.getInputStream());
        return photoUrl;
    }

    /**
     * Plays the camera app: writes the picture as a JPEG with the given EXIF orientation to the
     * Uri that the capture intent hands over.
     */
    protected void camera(Intent capture, Bitmap picture, int orientation) throws Exception {
        File shot = File.createTempFile("shot", ".jpg");
        try (OutputStream out = new FileOutputStream(shot)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(shot.toPath(), out);
        }
    }

    /** The user scrolls to the end of the list and stops there. */
    protected static void scrollToEnd(AbsListView list) {
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        int count = list.getAdapter().getCount();
        scroll.onScroll(list, 0, count, count);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Scrolling of the list stops: the idle state that RecyclerView reports when a fling or drag ends. */
    protected static void stopScrolling(RecyclerView list) {
        ReflectionHelpers.callInstanceMethod(list, "dispatchOnScrollStateChanged",
                ReflectionHelpers.ClassParameter.from(int.class, RecyclerView.SCROLL_STATE_IDLE));
    }

    /** Plays the recorder that the request starts: records, stops, and returns its result. */
    protected static Intent record(Intent request) {
        Activity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, request).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0);
        for (String label : new String[] {"Record", "Done"}) {
            for (int i = 0; i < screen.getChildCount(); i++) {
                View child = screen.getChildAt(i);
                if (child instanceof Button && ((Button) child).getText().toString().equals(label)) child.performClick();
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        return shadowOf(recorder).getResultIntent();
    }

    /** A nickname no other test uses: the backend is shared by every test of the JVM. */
    protected static String unique(String name) {
        return name + UUID.randomUUID().toString().substring(0, 6);
    }

    /** Logs a new guest account in; returns its token, with terms not yet agreed. */
    protected String newAccount() throws Exception {
        String body = JsonRequests.Login("A", UUID.randomUUID().toString(), null, "", "", "GMT+09:00",
                "", "ko", "KR", "37.5665", "126.9780", "");
        return call("POST", url(R.string.user_url), body).getString("token");
    }

    /** A new member who has agreed to the terms and joined with one main photo; returns its token. */
    protected String newMember(String nickname, String sex) throws Exception {
        String token = newAccount();
        call("POST", url(R.string.contract_agree_url), JsonRequests.contractAgree(token, "Y", "Y", "Y"));
        JSONArray photos = new JSONArray().put(uploadPhoto(0xff3366cc));
        JSONArray data = new JSONArray().put(new JSONObject().put("flag", "O").put("type", "F").put("md5hash", ""));
        JSONObject joined = call("POST", url(R.string.userInfo_url),
                JsonRequests.join(token, nickname, sex, "1990-05-17", "안녕하세요", photos, data));
        if (!joined.getString("rsCode").equals("0")) throw new AssertionError(joined.toString());
        return token;
    }

    /** Logs the app in as that member. */
    protected String signIn(String token) {
        app.writeAppToken(token);
        return token;
    }

    /** The uid of a member, as another member sees it in the online list. */
    protected String uidOf(String viewerToken, String nickname) throws Exception {
        JSONArray users = call("GET", url(R.string.online_url) + "/" + viewerToken + "/1", null).getJSONArray("aLists");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("nickname").equals(nickname)) {
                return users.getJSONObject(i).getString("uidx");
            }
        }
        throw new AssertionError(nickname + " not online");
    }
}

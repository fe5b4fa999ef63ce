/*
 * Drives LoginActivity, ContractActivity and MembershipActivity under Robolectric against the
 * shared backend. Each step is checked in the app (started activity, stored account type and
 * token, toasts) and on the backend through stage and tokenOf. Login tests start with an empty app
 * token. The Kakao user id and nickname are set as system properties and cleared after every test.
 * The sign-up test walks through a gallery photo cropped by UCrop, a camera photo marked as
 * rotated, each missing field refused in turn, and finally the main screen.
 */
package net.melnetor.elan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.UUID;

/** Log in, agree to the terms, sign up with a cropped photo. */
public class AccountTest extends ElanTestCase {

    @After
    public void forgetKakaoAccount() {
        // Cleared so a Kakao id set by one test cannot carry into a later Kakao login.
        System.clearProperty("kakao.user.id");
        System.clearProperty("kakao.user.nickname");
    }

    private LoginActivity login() {
        // An empty token means each login screen starts with no account; the Google test checks
        // the token is still "" after a cancel.
        app.writeAppToken("");
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** The stage the backend gives the token at the session check, as LogoActivity asks it. */
    private String stage(String token) throws Exception {
        // Sends the same loginCheck body LogoActivity sends and returns nextGo. Tests compare that
        // value with the ScreenNames constants.
        return call("POST", url(R.string.login_check_url), JsonRequests.loginCheck(token, "", "KR", "ko",
                "GMT+09:00", "0", "0", "", "", 1, "1")).getString("nextGo");
    }

    /** The token the backend gives the account of that provider and id. */
    private String tokenOf(String type, String idx) throws Exception {
        // Logging in again with the same type and id returns that account's token, so it can be
        // compared with the one the app stored.
        return call("POST", url(R.string.user_url), JsonRequests.Login(type, idx, "", "", "", "GMT+09:00", "",
                "ko", "KR", "0", "0", "")).getString("token");
    }

    /** The activity started for a result (also taken off the list of started activities). */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        // Dropping the plain entry first stops a later started() call from returning this same
        // intent.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static String started(Activity activity) throws Exception {
        // Waits through nextStarted until the activity starts something, then returns the started
        // class name.
        return nextStarted(activity).getComponent().getClassName();
    }

    @Test
    public void guestLoginOpensTerms() throws Exception {
        LoginActivity login = login();
        // A guest login stores account type "A", opens the terms screen and finishes the login
        // screen.
        login.findViewById(R.id.btnGuest).performClick();

        assertEquals(ContractActivity.class.getName(), started(login));
        assertTrue(login.isFinishing());
        assertEquals("A", app.getAccountType());
        // The backend gives the stored idx the same token the app holds, so both sides refer to
        // one account.
        assertEquals(app.getAppToken(), tokenOf("A", app.getAccountIdx()));
        // A new guest has not agreed to the terms, so the backend reports the contract stage.
        assertEquals(ScreenNames.SCREEN_CONTRACT, stage(app.getAppToken()));
    }

    @Test
    public void googleSignInResultLogsIn() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.btnGoogle).performClick();
        ShadowActivity.IntentForResult picker = startedForResult(login);
        // 1000 is the request code LoginActivity uses for Google's account picker.
        assertEquals(1000, picker.requestCode);

        // The user backs out of Google's account picker: nothing is sent.
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_CANCELED, new Intent()
                .putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        // Idling runs anything the result posted to the main thread before the check that nothing
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", app.getAppToken());

        // Google's activity hands back the signed-in account with its ID token.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "1" + System.nanoTime())
                .put("tokenId", "id-token-" + UUID.randomUUID()).put("email", "elan@example.com")
                .put("expirationTime", "0").put("obfuscatedIdentifier", "x").put("grantedScopes", new JSONArray())
                .toString());
        // The account is returned through the same picker intent with RESULT_OK. Its id comes from
        // nanoTime, so each run signs in as a new Google account.
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));

        assertEquals(ContractActivity.class.getName(), started(login));
        assertEquals("G", app.getAccountType());
        assertEquals(app.getAppToken(), tokenOf("G", app.getAccountIdx()));
    }

    @Test
    public void kakaoLoginSendsTheKakaoAccount() throws Exception {
        // nanoTime keeps the Kakao id unique on the backend, which every test shares.
        String kakaoId = String.valueOf(System.nanoTime());
        System.setProperty("kakao.user.id", kakaoId);
        System.setProperty("kakao.user.nickname", "카카오");
        // This screen is set up and torn down before the live one exists. The check at the end of
        // the test shows the destroyed screen started nothing.
        ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
        left.pause().stop().destroy();
        LoginActivity login = login();
        login.findViewById(R.id.btnKaKao).performClick();

        assertEquals(ContractActivity.class.getName(), started(login));
        assertEquals("K", app.getAccountType());
        assertEquals(kakaoId, app.getAccountIdx());
        assertEquals(app.getAppToken(), tokenOf("K", kakaoId));
        // A login screen already closed signs nobody in.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    /** Facebook's sign-in needs Facebook's servers: the tap goes as far as Facebook's login screen. */
    @Test
    public void facebookButtonOpensFacebookLogin() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.btnFacebook).performClick();

        // Only the started activity's class is checked, so Facebook's servers are never contacted.
        assertEquals(FacebookActivity.class.getName(), startedForResult(login).intent.getComponent().getClassName());
    }

    @Test
    public void returningAccountOpensItsStage() throws Exception {
        String kakaoId = String.valueOf(System.nanoTime());
        System.setProperty("kakao.user.id", kakaoId);
        // Logging in through the backend first makes the Kakao account exist before the app uses
        // it.
        String token = tokenOf("K", kakaoId);
        // With the terms agreed but no profile, the app's Kakao login is expected to open
        // MembershipActivity.
        call("POST", url(R.string.contract_agree_url), JsonRequests.contractAgree(token, "Y", "Y", "Y"));
        LoginActivity login = login();
        login.findViewById(R.id.btnKaKao).performClick();
        assertEquals(MembershipActivity.class.getName(), started(login));

        // Joining with a nickname and one uploaded photo completes the profile, so the next login
        // should go straight to MainActivity. The id in the nickname keeps it unique.
        call("POST", url(R.string.userInfo_url), JsonRequests.join(token, "돌아온" + kakaoId, "M", "1988-01-02",
                "다시 왔어요", new JSONArray().put(uploadPhoto(0xff00aa00)),
                new JSONArray().put(new JSONObject().put("flag", "O").put("type", "F").put("md5hash", ""))));
        login = login();
        login.findViewById(R.id.btnKaKao).performClick();
        assertEquals(MainActivity.class.getName(), started(login));
        // The app holds the token issued earlier, so the existing account was reused.
        assertEquals(token, app.getAppToken());
    }

    @Test
    public void agreeingToAllTermsOpensSignUp() throws Exception {
        // newAccount makes a guest that has not agreed to the terms, and signIn stores its token
        // so the terms screen acts for that account.
        String token = signIn(newAccount());
        ContractActivity contract = Robolectric.buildActivity(ContractActivity.class).setup().get();
        // pages and paths are parallel arrays: each WebView must load the URL built from the
        // string at the same index.
        int[] pages = {R.id.webviewContract, R.id.webviewPersonal, R.id.webviewLocation};
        int[] paths = {R.string.contract_basic, R.string.contract_personal, R.string.contract_location};
        for (int i = 0; i < pages.length; i++) {
            String page = shadowOf((WebView) contract.findViewById(pages[i])).getLastLoadedUrl();
            assertEquals(url(paths[i]), page);
            // Also checks that the backend actually serves each terms page.
            assertEquals(200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());
        }

        // Ticking the all-terms box checks all three individual boxes.
        contract.findViewById(R.id.chkAllContract).performClick();
        for (int id : new int[] {R.id.chkContract, R.id.chkPersonalContract, R.id.chkLocationContract}) {
            assertTrue(((CheckBox) contract.findViewById(id)).isChecked());
        }
        contract.findViewById(R.id.btnNext).performClick();

        assertEquals(MembershipActivity.class.getName(), started(contract));
        assertTrue(contract.isFinishing());
        // After Next, the backend has moved the account on to the membership stage.
        assertEquals(ScreenNames.SCREEN_MEMBERSHIP, stage(token));
    }

    @Test
    public void nextWithoutEveryTermShowsMessageAndSendsNothing() throws Exception {
        String token = signIn(newAccount());
        ContractActivity contract = Robolectric.buildActivity(ContractActivity.class).setup().get();
        CheckBox basic = contract.findViewById(R.id.chkContract);
        CheckBox all = contract.findViewById(R.id.chkAllContract);
        // Two clicks check and then uncheck everything. Only basic and personal are then ticked
        // again, leaving location unagreed.
        all.performClick();
        all.performClick();
        assertFalse(basic.isChecked());
        basic.setChecked(true);
        ((CheckBox) contract.findViewById(R.id.chkPersonalContract)).setChecked(true);

        contract.findViewById(R.id.btnNext).performClick();
        // Next with one term unticked shows msg_contract_agree instead of moving on.
        assertEquals(app.getString(R.string.msg_contract_agree), ShadowToast.getTextOfLatestToast());
        // The pause and idle give any request that was sent time to land before asserting that
        // nothing started and the stage is still contract.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(contract).getNextStartedActivity());
        assertEquals(ScreenNames.SCREEN_CONTRACT, stage(token));
    }

    /** Taps OK: the form is refused with that message and the screen stays. */
    private void assertRefused(MembershipActivity membership, int message) {
        // Reads the latest toast, so each call checks only the refusal caused by its own tap.
        membership.findViewById(R.id.btnOk).performClick();
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(membership).getNextStartedActivity());
    }

    @Test
    public void signUpWithCroppedPhotoOpensMain() throws Exception {
        String token = signIn(newAccount());
        // The terms are agreed through the backend, so MembershipActivity is the first app screen
        // in this test.
        call("POST", url(R.string.contract_agree_url), JsonRequests.contractAgree(token, "Y", "Y", "Y"));
        // Granted up front so the camera, storage and location paths never meet a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MembershipActivity membership = Robolectric.buildActivity(MembershipActivity.class).setup().get();
        // With nothing filled in, the first refusal is the missing photo.
        assertRefused(membership, R.string.msg_input_photo);

        // The main photo: picked from the gallery, cropped, shown and uploaded.
        ImageView mainPhoto = membership.findViewById(R.id.imgPhotoM);
        mainPhoto.performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The photo menu lists the pick_basic_images items; item 0 leads to the gallery.
        assertArrayEquals(app.getResources().getStringArray(R.array.pick_basic_images), shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(0);
        ShadowActivity.IntentForResult gallery = startedForResult(membership);
        // 201 is the gallery request code; the camera uses 200, as checked further down.
        assertEquals(201, gallery.requestCode);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());

        // A 1600 by 1200 (4:3) picture is saved as PNG in the app's files and handed back as the
        // gallery's Uri.
        File picked = new File(app.getFilesDir(), "picked.png");
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xffcc3366);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(membership).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = startedForResult(membership);
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // UCropActivity is only created, with no user input, and has already set RESULT_OK with
        // its output.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(membership).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        File cropped = new File(UCrop.getOutput(shadowOf(cropper).getResultIntent()).getPath());
        Bitmap result = BitmapFactory.decodeFile(cropped.getPath());
        // The source is scaled to 1080 wide while keeping 4:3: 1080 × 1200 / 1600 = 810 high.
        assertEquals(1080, result.getWidth());
        assertEquals(810, result.getHeight());
        int pixel = result.getPixel(540, 405);
        // The centre pixel (540, 405) must stay close to the fill colour 0xcc3366: red and blue
        // together may be off by less than 16 after cropping and re-encoding.
        assertTrue(Math.abs(Color.red(pixel) - 0xcc) + Math.abs(Color.blue(pixel) - 0x66) < 16);
        // Idles in 20 ms steps until the main photo view shows a bitmap, meaning the crop has been
        // applied to the view.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return mainPhoto.getDrawable() instanceof BitmapDrawable;
        });
        // The view's tag holds its PhotoInfo, whose Firebase URL fills in once the upload
        // finishes.
        PhotoInfo photo = (PhotoInfo) mainPhoto.getTag();
        waitFor(() -> photo.getFirebaseUrl().length() > 0);
        // The uploaded file must match the cropped file byte for byte.
        assertArrayEquals(bytes(new FileInputStream(cropped)), bytes(new URL(photo.getFirebaseUrl()).openStream()));

        // A sub photo from the camera, marked "rotate 90", is stored turned: taller than wide.
        membership.findViewById(R.id.imgPhotoS1).performClick();
        // Item 1 of the same menu opens the camera.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult shot = startedForResult(membership);
        assertEquals(200, shot.requestCode);
        // camera() writes a JPEG marked rotate-90 to the Uri in the capture intent's EXTRA_OUTPUT.
        // The result then comes back with no data, because the picture is already at that Uri.
        camera(shot.intent, picture, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(membership).receiveResult(shot.intent, Activity.RESULT_OK, null);
        crop = startedForResult(membership);
        cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).create().get();
        shadowOf(membership).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        PhotoInfo sub = (PhotoInfo) membership.findViewById(R.id.imgPhotoS1).getTag();
        waitFor(() -> sub.getFirebaseUrl().length() > 0);
        Bitmap stored = BitmapFactory.decodeStream(new URL(sub.getFirebaseUrl()).openStream());
        // The 1080 by 810 crop, turned 90 degrees, is stored 810 wide and 1080 high.
        assertEquals(810, stored.getWidth());
        assertEquals(1080, stored.getHeight());

        // The profile, each missing field refused in turn.
        assertRefused(membership, R.string.msg_input_nick);
        EditText nickname = membership.findViewById(R.id.edtNickname);
        // The random suffix keeps the nickname unique on the shared backend. The refusals then
        // come in order: nickname, sex, birthday, greeting.
        nickname.setText("가입" + UUID.randomUUID().toString().substring(0, 6));
        assertRefused(membership, R.string.msg_input_sex);
        membership.findViewById(R.id.radioBtnFemale).performClick();
        assertRefused(membership, R.string.msg_input_birthday);

        EditText birthday = membership.findViewById(R.id.edtBirthday);
        long now = SystemClock.uptimeMillis();
        // The birthday field opens its calendar on touch, so a down and an up event are dispatched
        // instead of a click.
        birthday.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        birthday.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        CalendarDialog calendar = (CalendarDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) calendar.findViewById(R.id.datePicker)).updateDate(1990, 2, 7);
        calendar.findViewById(R.id.btnConfirmYes).performClick();
        // DatePicker months count from 0, so updateDate(1990, 2, 7) is 7 March, shown as
        // 1990-03-07.
        assertEquals("1990-03-07", birthday.getText().toString());
        assertRefused(membership, R.string.msg_input_desc);
        // Refused forms send nothing, so the backend still reports the membership stage.
        assertEquals(ScreenNames.SCREEN_MEMBERSHIP, stage(token));

        ((EditText) membership.findViewById(R.id.edtGreet)).setText("반가워요");
        membership.findViewById(R.id.btnOk).performClick();

        // A complete form opens MainActivity, and the backend moves the account on to the main
        // stage.
        assertEquals(MainActivity.class.getName(), started(membership));
        assertEquals(ScreenNames.SCREEN_MAIN, stage(token));
        JSONObject me = call("GET", url(R.string.userInfo_url) + "/" + token + "/0", null);
        assertEquals(nickname.getText().toString(), me.getString("nickname"));
        assertEquals("F", me.getString("sex"));
        assertEquals("1990-03-07", me.getString("birth"));
        // The first stored photo is the main photo, at the URL its upload produced.
        assertEquals(photo.getFirebaseUrl(), me.getJSONArray("photo").getJSONObject(0).getString("url"));
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Copies in 8 KiB chunks until read returns -1, then closes the stream.
        for (int n; (n = in.read(chunk)) != -1; ) out.write(chunk, 0, n);
        in.close();
        return out.toByteArray();
    }
}

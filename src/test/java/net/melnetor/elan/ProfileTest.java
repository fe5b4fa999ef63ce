/*
 * Robolectric tests that drive the profile screen, the estimate and block lists, and the
 * own-profile editor against a live server. Each test signs in a fresh member made by the shared
 * base class, builds activities with real intents, and then checks views, toasts, dialogs and
 * started intents. Results are also cross-checked by calling the server directly with the same
 * request builders the app uses. Waits poll through waitFor, because loads finish asynchronously
 * after setup(). Some tests switch the signed-in member mid-way, so later steps see the server
 * from the other side.
 */
package net.melnetor.elan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.lightsky.infiniteindicator.InfiniteIndicator;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Profile, ratings, chat offers, blocks and editing the own profile. */
public class ProfileTest extends ElanTestCase {


    /**
     * Reads a TextView's current text as a String; throws if the id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * True only for View.VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Same visibility check for a view inside a dialog's own layout.
     */
    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the profile of the member with that uid and waits for its load (1003). */
    private ProfileActivity profileOf(String uid) throws Exception {
        Intent intent = new Intent(app, ProfileActivity.class).putExtra(ProfileActivity.KEY_UID, uid);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // A non-empty nickname is taken as the sign that the profile data has arrived and been
        // bound.
        waitFor(() -> text(profile, R.id.txtNickname).length() > 0);
        return profile;
    }

    @Test
    public void memberProfileShowsDetailsPhotosAndBiorhythm() throws Exception {
        // The value signIn returns is used below as the viewer's id in server URLs and request
        // bodies.
        String me = signIn(newMember(unique("보는이"), "M"));
        String nick = unique("나리");
        String her = newMember(nick, "F");
        // The sub photo's URL is kept so the slider intent can later be checked to contain it.
        String subPhoto = uploadPhoto(0xffcc3366);
        call("POST", url(R.string.photoSub_url), JsonRequests.subPhoto(her, new JSONArray().put(subPhoto),
                new JSONArray().put(new JSONObject().put("flag", "T1").put("type", "S"))));
        // Fetched with her own id and 0, so the expected age and birth date come from the server,
        // not from the test.
        JSONObject info = call("GET", url(R.string.userInfo_url) + "/" + her + "/0", null);

        // uidOf resolves her nickname as seen by me; the profile is opened by that uid, not by her
        // sign-in value.
        ProfileActivity profile = profileOf(uidOf(me, nick));

        // Expected heading is "nickname (gender, age)" with the localised female label.
        assertEquals(nick + " (" + app.getString(R.string.gender_female) + ", " + info.getString("age") + ")",
                text(profile, R.id.txtNickname));
        assertEquals("안녕하세요", text(profile, R.id.txtDesc));
        // On another member's profile the block button shows and the edit link does not;
        // editOwnProfile checks the reverse.
        assertTrue(shown(profile, R.id.btnBlock));
        assertFalse(shown(profile, R.id.txtEdit));

        // The chart gets its four bars, coloured and labelled.
        BarChart chart = profile.findViewById(R.id.lineChart);
        // One data set holds all four bars, so colours and labels come from that single set.
        assertEquals(1, chart.getBarData().getDataSets().size());
        BarDataSet bars = chart.getBarData().getDataSets().get(0);
        assertEquals(4, bars.getEntryCount());
        // Each bar is where the day stands in its 23, 28, 33 or 38 day cycle.
        long days = ElanUtils.dayBetween(info.getString("birth") + " 00:00:00", ElanUtils.getCurrentDateTime());
        int[] cycles = {23, 28, 33, 38};
        for (int i = 0; i < 4; i++) {
            // Each value is |100·sin(3.14·2·days/cycle)|; for example, 7 days into the 28 day
            // cycle gives sin(1.57) ≈ 1, so 100, and the 0.01 delta absorbs float rounding.
            assertEquals(Math.abs(100f * Math.sin(3.14 * (days / (double) cycles[i]) * 2)), bars.getEntryForIndex(i).getY(), 0.01);
        }
        int[] colors = {0xffff4444, 0xff33b5e5, 0xffaa66cc, 0xff669900};
        // Colours are compared as an ordered array, so bar order matters as well as the colour
        // set.
        assertTrue(Arrays.equals(colors, bars.getColors()));
        XAxis xAxis = chart.getXAxis();
        List<String> labels = new ArrayList<>();
        // Labels are read back through the axis formatter at each axis entry, so they follow the
        // same order as the bars.
        for (float x : xAxis.getEntries()) labels.add(xAxis.getFormattedLabel(x));
        assertEquals(Arrays.asList(app.getString(R.string.msg_body), app.getString(R.string.msg_sensitive),
                app.getString(R.string.msg_knowledge), app.getString(R.string.msg_acknowledge)), labels);

        // The slider pages are her photos; a tap opens them all full screen.
        InfiniteIndicator indicator = profile.findViewById(R.id.infinite_anim_circle);
        // The slider's first child is taken to be its ViewPager.
        ViewPager pages = (ViewPager) indicator.getChildAt(0);
        // Two pages: the main photo from sign-up plus the one sub photo posted above.
        assertEquals(2, pages.getAdapter().getCount());
        // Clicking the first page child must start the full-screen slider with every photo URL,
        // not just the tapped one.
        pages.getChildAt(0).performClick();
        Intent slider = nextStarted(profile);
        assertEquals(ImageSliderActivity.class.getName(), slider.getComponent().getClassName());
        List<String> urls = slider.getStringArrayListExtra(ImageSliderActivity.KEY_IMAGES);
        assertEquals(2, urls.size());
        assertTrue(urls.contains(subPhoto));

        ImageSliderActivity full = Robolectric.buildActivity(ImageSliderActivity.class, slider).setup().get();
        // The full-screen slider's ViewPager is expected as the first child of the content root.
        ViewPager fullPages = (ViewPager) ((android.view.ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, fullPages.getAdapter().getCount());
    }

    @Test
    public void voiceMemoFromProfileAsksForPermissionAndAFailedUploadSaysSo() throws Exception {
        String me = signIn(newMember(unique("목소리"), "M"));
        String nick = unique("듣는이");
        newMember(nick, "F");
        ProfileActivity profile = profileOf(uidOf(me, nick));

        profile.findViewById(R.id.btnVoiceMemo).performClick();
        // The confirm dialog comes before any permission check, so Yes is pressed on both
        // attempts.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmYes).performClick();
        assertEquals(app.getString(R.string.msg_voice_permission), ShadowToast.getTextOfLatestToast());
        // Both permissions are requested together, in this order; the toast explains the refusal
        // first.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(profile).getLastRequestedPermission().requestedPermissions));

        // Granting on the application shadow makes the next permission check pass.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.btnVoiceMemo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmYes).performClick();
        ShadowActivity.IntentForResult recorder = shadowOf(profile).getNextStartedActivityForResult();
        // The recorder is started for a result with code 102, and the result is later routed by
        // that code.
        assertEquals(102, recorder.requestCode);
        Intent recorded = record(recorder.intent);
        // The network goes offline only after recording, so only the upload step fails.
        offline();
        // The recorded result is delivered back to the profile as if the recorder had finished.
        shadowOf(profile).receiveResult(recorder.intent, Activity.RESULT_OK, recorded);
        assertUploadFailed();
    }

    @Test
    public void failedProfileLoadShowsServerMessageAndCloses() throws Exception {
        String me = signIn(newMember(unique("보는이"), "M"));
        // The server is asked directly for the same non-existent uid to learn the exact message
        // the app should toast.
        String refusal = call("GET", url(R.string.userInfo_url) + "/" + me + "/999999", null).getString("message");
        Intent intent = new Intent(app, ProfileActivity.class).putExtra(ProfileActivity.KEY_UID, "999999");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The activity closes itself on a failed load; the toast is checked only once it is
        // finishing.
        waitFor(profile::isFinishing);
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
    }

    private static int star(Activity activity, int id) {
        // Uses Robolectric's drawable shadow to tell which drawable resource a star ImageView
        // currently shows.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ratingFromProfileShowsInBothEstimateTabs() throws Exception {
        String myNick = unique("평가자");
        String me = signIn(newMember(myNick, "M"));
        String nick = unique("별님");
        String her = newMember(nick, "F");
        String herUid = uidOf(me, nick);

        ProfileActivity profile = profileOf(herUid);
        assertTrue(shown(profile, R.id.txtEvaDes));
        // An unrated member shows zero out of five with the hint text visible.
        assertEquals("0.0 / 5.0", text(profile, R.id.txtRating));
        profile.findViewById(R.id.imgRating3).performClick();
        // Tapping the third star sends a rating of 3; the text updates only after the server
        // answers.
        waitFor(() -> text(profile, R.id.txtRating).equals("3.0 / 5.0"));
        // Stars up to the chosen one use the "on" drawable and later ones the "off" drawable.
        assertEquals(R.drawable.icon_grade_on, star(profile, R.id.imgRating3));
        assertEquals(R.drawable.icon_grade_off, star(profile, R.id.imgRating4));
        // After rating, the stars are disabled so a member can rate another only once.
        assertFalse(profile.findViewById(R.id.imgRating1).isEnabled());

        // Rated once: the profile shows the stored rating and no stars to tap.
        ProfileActivity again = profileOf(herUid);
        assertFalse(shown(again, R.id.txtEvaDes));
        assertEquals("3.0 / 5.0", text(again, R.id.txtRating));
        assertFalse(again.findViewById(R.id.imgRating5).isEnabled());

        MenuEstimateActivity estimates = Robolectric.buildActivity(MenuEstimateActivity.class).setup().get();
        // My "rated by me" tab must list exactly her, and tapping her opens her profile by uid.
        GridView mine = grid(estimates, EstimateMyFragment.class, nick);
        mine.performItemClick(null, 0, 0);
        Intent opened = nextStarted(estimates);
        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(herUid, opened.getStringExtra(ProfileActivity.KEY_UID));

        // Switching to her account, the "rated me" tab must list exactly me.
        signIn(her);
        grid(Robolectric.buildActivity(MenuEstimateActivity.class).setup().get(), EstimateMeFragment.class, myNick);
    }

    /** Waits for the tab's grid to list exactly the member with that nickname. */
    private GridView grid(MenuEstimateActivity estimates, Class<?> tab, String nickname) throws Exception {
        // A one-element array lets the polling lambda store the grid it finds, since captured
        // locals must be effectively final.
        GridView[] grid = new GridView[1];
        waitFor(() -> {
            // Fragments are rescanned on each poll because the tab's fragment or its view may not
            // exist yet.
            for (androidx.fragment.app.Fragment f : estimates.getSupportFragmentManager().getFragments()) {
                if (tab.isInstance(f) && f.getView() != null) grid[0] = f.getView().findViewById(R.id.gridView);
            }
            // Polling stops on the first non-empty adapter; the exact count of one is asserted
            // after.
            return grid[0] != null && grid[0].getAdapter().getCount() > 0;
        });
        assertEquals(1, grid[0].getAdapter().getCount());
        assertEquals(nickname, ((Member) grid[0].getAdapter().getItem(0)).getNickname());
        return grid[0];
    }

    @Test
    public void refusedRatingShowsServerMessage() throws Exception {
        String myNick = unique("평가자");
        String me = signIn(newMember(myNick, "M"));
        String nick = unique("차단녀");
        String her = newMember(nick, "F");
        String herUid = uidOf(me, nick);
        ProfileActivity profile = profileOf(herUid);
        // She blocks me only after my view of her has loaded, so the star tap below reaches a
        // server that now refuses.
        call("POST", url(R.string.userBlock_url), JsonRequests.addBlock(her, uidOf(her, myNick)));

        // Tapping the fourth star attempts a rating of 4 from the profile.
        profile.findViewById(R.id.imgRating4).performClick();
        // The same rating request is sent directly to read the server's refusal message; a refused
        // request is expected to return the same text again.
        String refusal = call("POST", url(R.string.estimate_action_url),
                JsonRequests.estimateAction(me, herUid, "4", "profile")).getString("message");
        waitFor(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the shown rating keeps its earlier value.
        assertEquals("0.0 / 5.0", text(profile, R.id.txtRating));
    }

    @Test
    public void chatOfferIsSentWaitedForAndAccepted() throws Exception {
        String myNick = unique("신청자");
        String me = signIn(newMember(myNick, "M"));
        String nick = unique("수락녀");
        String her = newMember(nick, "F");
        ProfileActivity profile = profileOf(uidOf(me, nick));
        // With no offer yet, the first chat state panel is showing.
        assertTrue(shown(profile, R.id.chatState1));

        profile.findViewById(R.id.btnReqChat).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(nick, ((TextView) dialog.findViewById(R.id.txtNickname)).getText().toString());
        dialog.findViewById(R.id.btnConfirmYes).performClick();
        // After Yes the panel switches to the waiting state once the server accepts the offer.
        waitFor(() -> shown(profile, R.id.chatState2));
        assertEquals(app.getString(R.string.msg_request_chat), ShadowToast.getTextOfLatestToast());
        // The app's stored point balance must match the balance the server reports after the
        // offer.
        assertEquals(call("GET", url(R.string.userInfo_url) + "/" + me + "/0", null).getString("cherry"), app.readPoint());
        assertEquals(app.getString(R.string.msg_word_waiting), text(profile, R.id.txtNickState2));
        // A fresh offer's countdown reads 23 hours 59 minutes and any seconds, so this check
        // depends on running within a minute of the offer.
        assertTrue(text(profile, R.id.txtRemainTime).matches("23 : 59 : \\d\\d"));

        signIn(her);
        ProfileActivity hers = profileOf(uidOf(her, myNick));
        // Seen from her side, the pending offer shows the third panel naming me.
        assertTrue(shown(hers, R.id.chatState3));
        assertEquals(String.format(app.getString(R.string.msg_user_waiting), myNick), text(hers, R.id.txtNickState3));
        // Accepting opens the chat room directly.
        hers.findViewById(R.id.btnAccept).performClick();
        Intent room = nextStarted(hers);
        assertEquals(ChatActivity.class.getName(), room.getComponent().getClassName());
        JSONObject chat = call("GET", url(R.string.userInfo_url) + "/" + her + "/" + uidOf(her, myNick), null).getJSONObject("chat");
        // The server's chat record for this pair reports state "5" after acceptance.
        assertEquals("5", chat.getString("state"));
        // The started room's MessageItem must carry the server's chat index.
        assertEquals(chat.getString("chat_idx"), ((MessageItem) room.getSerializableExtra("KEY_ROOM")).getIdx());
    }

    @Test
    public void chatOfferRefusalsShowTheirMessages() throws Exception {
        String myNick = unique("신청자");
        String me = signIn(newMember(myNick, "M"));
        String nick = unique("거절녀");
        String her = newMember(nick, "F");
        String herUid = uidOf(me, nick);
        ProfileActivity profile = profileOf(herUid);

        // Asked meanwhile from elsewhere: the server refuses the second offer with its message.
        call("POST", url(R.string.chat_request), JsonRequests.requestChat(me, herUid));
        profile.findViewById(R.id.btnReqChat).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmYes).performClick();
        // The waiting panel still shows, because the earlier direct offer is pending.
        waitFor(() -> shown(profile, R.id.chatState2));
        // A third direct request reads the refusal text that the app toasted.
        assertEquals(call("POST", url(R.string.chat_request), JsonRequests.requestChat(me, herUid)).getString("message"),
                ShadowToast.getTextOfLatestToast());

        signIn(her);
        ProfileActivity hers = profileOf(uidOf(her, myNick));
        hers.findViewById(R.id.btnRefuse).performClick();
        // Refusing returns her view of me to the first state panel.
        waitFor(() -> shown(hers, R.id.chatState1));

        signIn(me);
        ProfileActivity refused = profileOf(herUid);
        // Back as me, the refused offer shows the fourth panel naming her.
        assertTrue(shown(refused, R.id.chatState4));
        assertEquals(String.format(app.getString(R.string.msg_user_refuse), nick), text(refused, R.id.txtNickState4));
    }

    @Test
    public void blockFromProfileAndUnblockInBlockList() throws Exception {
        String me = signIn(newMember(unique("차단자"), "M"));
        String nick = unique("막힌이");
        newMember(nick, "F");
        ProfileActivity profile = profileOf(uidOf(me, nick));

        profile.findViewById(R.id.btnBlock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(String.format(app.getString(R.string.msg_user_block), nick),
                ((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString());
        dialog.findViewById(R.id.btnConfirmYes).performClick();
        // The same dialog stays open and swaps to its OK layout with a success text once the block
        // is stored.
        waitFor(() -> dialog.isShowing() && shown(dialog, R.id.layoutOk));
        assertEquals(app.getString(R.string.msg_user_block_add), ((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString());
        dialog.findViewById(R.id.btnOk).performClick();
        // Pressing OK after a block closes the profile.
        assertTrue(profile.isFinishing());

        BlockActivity blocks = Robolectric.buildActivity(BlockActivity.class).setup().get();
        GridView grid = blocks.findViewById(R.id.gridView);
        // The blocked member is the only entry on my first block page.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals(nick, ((Member) grid.getAdapter().getItem(0)).getNickname());

        // Outside edit mode a tap does nothing; in edit mode it asks, and Yes unblocks.
        grid.performItemClick(null, 0, 0);
        Dialog before = ShadowDialog.getLatestDialog();
        // The latest dialog may be null or an earlier one already dismissed; either way nothing is
        // showing.
        assertTrue(before == null || !before.isShowing());
        // The edit link switches the grid into edit mode, where a tap asks to unblock.
        blocks.findViewById(R.id.txtEdit).performClick();
        grid.performItemClick(null, 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_block_remove), ((TextView) confirm.findViewById(R.id.txtMsg)).getText().toString());
        confirm.findViewById(R.id.btnConfirmYes).performClick();
        // Once the only entry is removed, the grid is empty and the empty-text view shows.
        waitFor(() -> grid.getAdapter().getCount() == 0 && shown(blocks, R.id.txtEmpty));
        assertEquals(app.getString(R.string.msg_success), ShadowToast.getTextOfLatestToast());
        // Page 1 of my block list on the server is now empty as well.
        assertEquals(0, call("GET", url(R.string.block_url) + "/" + me + "/1", null).getJSONArray("aLists").length());
    }

    @Test
    public void blockListAppendsItsNextPage() throws Exception {
        String me = signIn(newMember(unique("많이"), "M"));
        // Twenty-one blocks are made so that the list needs more than one page.
        for (int i = 0; i < 21; i++) {
            String nick = unique("막음");
            newMember(nick, "F");
            call("POST", url(R.string.userBlock_url), JsonRequests.addBlock(me, uidOf(me, nick)));
        }
        BlockActivity blocks = Robolectric.buildActivity(BlockActivity.class).setup().get();
        GridView grid = blocks.findViewById(R.id.gridView);
        // The first load shows 20 entries, one short of the total.
        waitFor(() -> grid.getAdapter().getCount() == 20);

        // Scrolling to the end triggers the next page, which appends the 21st entry rather than
        // replacing the list.
        scrollToEnd(grid);
        waitFor(() -> grid.getAdapter().getCount() == 21);
        assertTrue(shown(blocks, R.id.gridView));
    }

    /** Opens the own profile (which loads app.getMyInfo) and from its txtEdit the edit screen. */
    private ProfileEditActivity editOwnProfile() throws Exception {
        // KEY_PROFILE true opens my own profile; no uid is passed.
        Intent intent = new Intent(app, ProfileActivity.class).putExtra(ProfileActivity.KEY_PROFILE, true);
        ProfileActivity own = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The own profile fills app.getMyInfo, which the edit screen later reads.
        waitFor(() -> app.getMyInfo() != null);
        assertTrue(shown(own, R.id.txtEdit));
        assertFalse(shown(own, R.id.btnBlock));
        assertFalse(shown(own, R.id.layoutChat));
        assertFalse(shown(own, R.id.btnMemo));
        // Own-profile stars are disabled, so members cannot rate themselves.
        assertFalse(own.findViewById(R.id.imgRating1).isEnabled());
        own.findViewById(R.id.txtEdit).performClick();
        Intent edit = nextStarted(own);
        assertEquals(ProfileEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen is built with the intent the profile actually started.
        return Robolectric.buildActivity(ProfileEditActivity.class, edit).setup().get();
    }

    @Test
    public void ownProfileEditSavesGreetingAndBirthday() throws Exception {
        String nick = unique("나자신");
        String me = signIn(newMember(nick, "F"));
        ProfileEditActivity edit = editOwnProfile();
        EditText nickname = edit.findViewById(R.id.edtNickname);
        assertEquals(nick, nickname.getText().toString());
        // The nickname is shown but not focusable, so it cannot be edited here.
        assertFalse(nickname.isFocusable());
        assertTrue(((RadioButton) edit.findViewById(R.id.radioBtnFemale)).isChecked());
        // The expected birthday and greeting are the values newMember sets up for every new
        // member.
        assertEquals("1990-05-17", text(edit, R.id.edtBirthday));
        // The main photo slot's tag carries a PhotoInfo of type "F".
        assertEquals("F", ((PhotoInfo) edit.findViewById(R.id.imgPhotoM).getTag()).getPhotoType());

        EditText greet = edit.findViewById(R.id.edtGreet);
        assertEquals("안녕하세요", greet.getText().toString());
        greet.setText("");
        // Saving with an empty greeting is refused with a toast and the screen stays open.
        edit.findViewById(R.id.txtDone).performClick();
        assertEquals(app.getString(R.string.msg_input_desc), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        // The birthday field is driven by a raw up-touch at (0, 0), not by a click.
        edit.findViewById(R.id.edtBirthday).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Dialog calendar = ShadowDialog.getLatestDialog();
        ((DatePicker) calendar.findViewById(R.id.datePicker)).updateDate(1988, 2, 7);
        calendar.findViewById(R.id.btnConfirmYes).performClick();
        assertEquals("1988-03-07", text(edit, R.id.edtBirthday));

        greet.setText("반가워요");
        // Saving goes through btnOk; the earlier txtDone tap only checked the empty-greeting
        // refusal.
        edit.findViewById(R.id.btnOk).performClick();
        waitFor(edit::isFinishing);
        assertEquals(app.getString(R.string.msg_done), ShadowToast.getTextOfLatestToast());
        JSONObject info = call("GET", url(R.string.userInfo_url) + "/" + me + "/0", null);
        assertEquals("반가워요", info.getString("info"));
        // The server must return both saved values.
        assertEquals("1988-03-07", info.getString("birth"));
    }

    @Test
    public void anEmptyBirthdayStaysEmptyAndOpensThePicker() throws Exception {
        signIn(newMember(unique("생일"), "F"));
        // The own profile is opened first only so that app.getMyInfo is loaded; the edit screen it
        // starts is closed straight away.
        editOwnProfile().finish();
        app.getMyInfo().setBirthDay("");
        // Built with no intent, the editor reads the altered stored info.
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        assertEquals("", text(edit, R.id.edtBirthday));
        edit.findViewById(R.id.edtBirthday).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // With no birthday to show, the same touch still opens a CalendarDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CalendarDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Picks the picture for a slot from the gallery and runs the started uCrop on it. */
    private void pickAndCrop(ProfileEditActivity edit, int slot, File picture) throws Exception {
        edit.findViewById(slot).performClick();
        // The first item of the slot's chooser starts the gallery pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = nextStarted(edit);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked file URI is returned to the editor, which then starts uCrop on it.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = nextStarted(edit);
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        // uCrop is run for real under Robolectric and must finish at once with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // uCrop's own result intent is passed back, as the system would.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
    }

    private JSONArray photosOf(String token) throws Exception {
        // Photos come from the server's user info, main photo first.
        return call("GET", url(R.string.userInfo_url) + "/" + token + "/0", null).getJSONArray("photo");
    }

    @Test
    public void ownPhotosAreReplacedAddedAndDeleted() throws Exception {
        String me = signIn(newMember(unique("사진가"), "M"));
        // The main photo's URL before editing, to detect when it has been replaced.
        String oldMain = photosOf(me).getJSONObject(0).getString("url");
        ProfileEditActivity edit = editOwnProfile();
        File picture = new File(app.getCacheDir(), "gallery.png");
        // A small one-colour PNG in the cache directory stands in for a gallery picture.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff22aa44);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Main photo: replaced (1006), its new URL served by the storage.
        ImageView main = edit.findViewById(R.id.imgPhotoM);
        pickAndCrop(edit, R.id.imgPhotoM, picture);
        // Waits until the main slot's tag carries a different URL than before.
        waitFor(() -> !((PhotoInfo) main.getTag()).getFirebaseUrl().equals(oldMain));
        JSONObject newMain = photosOf(me).getJSONObject(0);
        assertEquals("F", newMain.getString("type"));
        assertEquals(newMain.getString("url"), ((PhotoInfo) main.getTag()).getFirebaseUrl());
        assertTrue(newMain.getString("url").startsWith(app.getString(R.string.firebase_storage_photo)));
        // The stored URL is fetched over real HTTP and must answer 200.
        assertTrue(((HttpURLConnection) new URL(newMain.getString("url")).openConnection()).getResponseCode() == 200);

        // A sub photo: added (1007) into the first sub slot, then deleted from its menu (1008).
        ImageView sub = edit.findViewById(R.id.imgPhotoS1);
        pickAndCrop(edit, R.id.imgPhotoS1, picture);
        // A non-empty index on the tag marks that the server has stored the sub photo.
        waitFor(() -> sub.getTag() != null && !((PhotoInfo) sub.getTag()).getIdx().isEmpty());
        JSONArray photos = photosOf(me);
        assertEquals(2, photos.length());
        // The new sub photo is the second server entry, and its index is kept on the tag.
        assertEquals(photos.getJSONObject(1).getString("idx"), ((PhotoInfo) sub.getTag()).getIdx());

        sub.performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping a filled sub slot offers the delete menu, whose first item is delete.
        assertEquals(app.getResources().getStringArray(R.array.pick_delete_images)[0], menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
        // Deleting clears the slot's tag and leaves only the main photo on the server.
        waitFor(() -> sub.getTag() == null);
        assertEquals(1, photosOf(me).length());

        // Offline, a main or sub photo upload fails: the loading closes and an error shows.
        offline();
        for (int slot : new int[] {R.id.imgPhotoM, R.id.imgPhotoS1}) {
            // Recorded toasts are cleared before each offline round.
            ShadowToast.reset();
            pickAndCrop(edit, slot, picture);
            assertUploadFailed();
        }
    }
}

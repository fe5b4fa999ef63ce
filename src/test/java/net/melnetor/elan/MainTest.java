/*
 * Robolectric tests that drive MainActivity against the backend reached through call(). Each test
 * first creates members and signs one in, then builds the screen with setup() and finds a tab's
 * views through the fragment manager's attached fragments. It acts on those views, dialogs or the
 * menu buttons and checks both the UI and what the backend now returns. Replies arrive off the
 * main thread, so checks go through waitFor conditions and explicit idling of the main Looper.
 * Permissions granted or denied on the shadow application decide which dialog or permission
 * request appears when MainActivity is set up.
 */
package net.melnetor.elan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

/** The main screen, its menu, its permission dialog and its four tabs. */
public class MainTest extends ElanTestCase {


    /**
     * Builds a fresh MainActivity through create, start and resume each time. Tests call it again
     * after changing permissions because the permission dialog and request appear during this
     * setup.
     */
    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Finds a tab by fragment class rather than by pager position, returning the view of the first
     * attached fragment of that type. A fragment not attached yet fails with an AssertionError
     * naming the class.
     */
    private static View tab(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type.getSimpleName() + " not in MainActivity");
    }

    /**
     * Casts without checking, so passing a view that is not a TextView throws ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** A finger's tap: down and up at (x, y) of the view, then the delayed click runs. */
    private static void tap(View view, float x, float y) {
        // Java evaluates arguments left to right, so the DOWN event gets downTime t and eventTime
        // t+50, and the UP event gets downTime t+50 and eventTime t+100. Both stay far below a
        // long-press delay.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, action, x, y, 0));
        }
        // Advancing the main looper's clock by a second runs callbacks posted with a delay, which
        // is where the click reaches the list's item listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The shown row of the dating list that holds the member's card. */
    private static View card(MainActivity main, String nickname) throws Exception {
        ListView list = tab(main, DatingFragment.class).findViewById(R.id.listDating);
        // A one-element array lets the lambda hand the row back, since a captured local must be
        // effectively final.
        View[] found = new View[1];
        waitFor(() -> {
            // The scan runs again on every check because rows appear only after the list's data
            // loads. If a nickname shows twice, the last matching row wins.
            for (int i = 0; i < list.getChildCount(); i++) {
                View name = list.getChildAt(i).findViewById(R.id.txtNickname);
                // Rows without a txtNickname view are skipped by the null check.
                if (name != null && text(name).equals(nickname)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void logoWithMemberTokenOpensMainItsTabsAndMenu() throws Exception {
        // The member must be signed in before LogoActivity is built, because the logo screen's
        // choice of MainActivity is what this test checks.
        signIn(newMember(unique("메인"), "M"));
        Intent next = nextStarted(Robolectric.buildActivity(LogoActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the very intent LogoActivity started, so any extras it
        // carries reach the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        TabLayout tabs = main.findViewById(R.id.tabs);
        ViewPager pager = main.findViewById(R.id.container);
        int[] titles = {R.string.tab_dating, R.string.tab_firstfeel, R.string.tab_online, R.string.tab_area};
        Class<?>[] fragments = {DatingFragment.class, FirstFeelFragment.class, OnlineFragment.class, NearbyMapFragment.class};
        assertEquals(4, tabs.getTabCount());
        // Tabs are selected from last to first, so every selection changes the page, including the
        // final one back to position 0, which was current when the screen opened.
        for (int i = 3; i >= 0; i--) {
            tabs.getTabAt(i).select();
            // Idling lets the tab listener's page change settle before the pager's current item is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(main.getString(titles[i]), tabs.getTabAt(i).getText().toString());
            assertEquals(i, pager.getCurrentItem());
            // The adapter's item for position i must be the fragment class paired with that title.
            assertTrue(fragments[i].isInstance(pager.getAdapter().instantiateItem(pager, i)));
        }

        // buttons and screens are parallel arrays: the i-th button must start the i-th screen.
        int[] buttons = {R.id.btnProfile, R.id.btnMemo, R.id.btnEstimate, R.id.btnRanking, R.id.btnAlarm,
                R.id.btnChatRoom, R.id.btnPeople, R.id.btnPastPeople, R.id.btnBlock, R.id.btnSetting, R.id.btnShop};
        Class<?>[] screens = {ProfileActivity.class, MemoActivity.class, MenuEstimateActivity.class,
                RankingActivity.class, AlarmActivity.class, ChatRoomActivity.class, PeopleActivity.class,
                PastPeopleActivity.class, BlockActivity.class, SettingActivity.class, ShopActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes the intent, so each click is checked against the
            // screen it started and no other.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Only btnProfile, at index 0, sets KEY_PROFILE to true; every other screen must read
            // the default false.
            assertEquals(i == 0, started.getBooleanExtra(ProfileActivity.KEY_PROFILE, false));
        }
    }

    @Test
    public void onlineGridAppendsTheNextPageOnceWhileItLoads() throws Exception {
        // Twenty-one other members make sure the list holds more than the first page of 20.
        for (int i = 0; i < 21; i++) newMember(unique("다음"), "F");
        String me = signIn(newMember(unique("나"), "M"));
        // The expected total is a full first page of 20 plus whatever page 2 holds for this member
        // right now, read straight from the backend.
        int total = 20 + call("GET", url(R.string.online_url) + "/" + me + "/2", null).getJSONArray("aLists").length();
        MainActivity main = startMain();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        RecyclerView grid = tab(main, OnlineFragment.class).findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 20);

        // Scrolling stops at the end twice before the next page arrives.
        grid.scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idle();
        stopScrolling(grid);
        stopScrolling(grid);
        // After the second page arrives, the short sleep and idle give a duplicate request time to
        // land. The exact equality then proves the page was appended once and not twice.
        waitFor(() -> grid.getAdapter().getItemCount() >= total);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(total, grid.getAdapter().getItemCount());
    }

    @Test
    public void permissionDialogShowsWhileMissingAsksLinksAndDoubleBackCloses() throws Exception {
        signIn(newMember(unique("권한"), "F"));
        // With all three permissions granted, setup shows no PermissionDialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        startMain();
        assertNull(ShadowDialog.getLatestDialog());

        // Denying two of the three makes the dialog appear. Later, btnRequest must ask for just
        // those two, in this order.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        dialog.findViewById(R.id.txtSetting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details intent names this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Where the app's details page cannot open, the list of applications opens instead.
        shadowOf(app).checkActivities(true);
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new ActivityInfo();
        list.activityInfo.packageName = "settings";
        list.activityInfo.name = "settings.Applications";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), list);
        dialog.findViewById(R.id.txtSetting).performClick();
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // Turning the check off again keeps later startActivity calls in this test from failing.
        shadowOf(app).checkActivities(false);

        dialog.findViewById(R.id.btnRequest).performClick();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // Requesting the permissions also dismisses the dialog.
        assertFalse(dialog.isShowing());

        // The same two permissions are still denied, so a new screen shows a new dialog for the
        // back-key part.
        main = startMain();
        dialog = ShadowDialog.getLatestDialog();
        // The same ACTION_DOWN event is sent twice. The first press only shows the exit_app toast
        // and leaves the dialog and activity open; the second finishes MainActivity.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        dialog.dispatchKeyEvent(back);
        assertEquals(app.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(main.isFinishing());
        dialog.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void datingListsMembersAndCardsOpenProfileMemoAndChat() throws Exception {
        String nickname = unique("소개");
        // newMember's return value is the other member's token, used later as the path segment of
        // the memo list URL.
        String other = newMember(nickname, "F");
        String me = signIn(newMember(unique("나"), "M"));
        MainActivity main = startMain();
        View card = card(main, nickname);
        // The card's parent is the ListView, which gives access to the adapter items and the
        // list's touch handling.
        ListView list = (ListView) card.getParent();
        // Position 0 holds a TYPE_LABEL entry, so member cards sit below it.
        assertEquals(ListEntry.TYPE_LABEL, ((ListEntry) list.getItemAtPosition(0)).getType());

        // The coordinates are in the list's frame: the card's horizontal middle, 5 px below its
        // top, so the touch lands inside that card's row.
        tap(list, card.getLeft() + card.getWidth() / 2f, card.getTop() + 5);
        Intent profile = nextStarted(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile must open on the uid that the signed-in member sees for this nickname, as
        // uidOf resolves it.
        assertEquals(uidOf(me, nickname), profile.getStringExtra(ProfileActivity.KEY_UID));

        card.findViewById(R.id.btnChat).performClick();
        Dialog chat = ShadowDialog.getLatestDialog();
        assertTrue(chat instanceof ChatRequestDialog && chat.isShowing());
        assertEquals(nickname, text(chat.findViewById(R.id.txtNickname)));
        // Dismissing the chat dialog makes the memo dialog the latest one ShadowDialog returns
        // next.
        chat.dismiss();

        card.findViewById(R.id.btnMemo).performClick();
        Dialog memo = ShadowDialog.getLatestDialog();
        assertTrue(memo instanceof MemoDialog && memo.isShowing());
        assertEquals(nickname, text(memo.findViewById(R.id.txtNickname)));
        ((EditText) memo.findViewById(R.id.edtMemo)).setText("카드에서 보낸 쪽지");
        memo.findViewById(R.id.btnConfirmYes).performClick();
        waitFor(() -> !memo.isShowing());
        // The memo is read back from entry 0 of the recipient's first page of received memos,
        // where the newest memo is expected.
        JSONObject received = call("GET", url(R.string.memo_url) + "/" + other + "/1", null).getJSONArray("aLists").getJSONObject(0);
        assertEquals("카드에서 보낸 쪽지", received.getString("memo"));
    }

    @Test
    public void voiceMemoAsksForPermissionThenIsRecordedUploadedAndReceived() throws Exception {
        String nickname = unique("음성");
        String other = newMember(nickname, "F");
        signIn(newMember(unique("나"), "M"));
        // Only location is granted, so RECORD_AUDIO and WRITE_EXTERNAL_STORAGE are still missing
        // at the first confirm.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain();
        View card = card(main, nickname);

        card.findViewById(R.id.btnVoice).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_send_voice_memo), text(confirm.findViewById(R.id.txtMsg)));
        confirm.findViewById(R.id.btnConfirmYes).performClick();
        // With permissions missing, confirming shows a toast and requests exactly those two, in
        // this order, instead of starting the recorder.
        assertEquals(app.getString(R.string.msg_voice_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // Robolectric logs the permission request as an activity started for result. Taking it
        // here clears it, so the next getNextStartedActivityForResult returns the recorder.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        card.findViewById(R.id.btnVoice).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmYes).performClick();
        // After the grant, the same confirm path starts the recorder screen with request code 102.
        // The intent returned by record is fed back as its RESULT_OK data.
        ShadowActivity.IntentForResult record = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(102, record.requestCode);
        shadowOf(main).receiveResult(record.intent, Activity.RESULT_OK, record(record.intent));

        String memoList = url(R.string.memo_url) + "/" + other + "/1";
        // The upload and the send run asynchronously, so the recipient's memo list is checked
        // until it is non-empty.
        waitFor(() -> call("GET", memoList, null).getJSONArray("aLists").length() > 0);
        JSONObject memo = call("GET", memoList, null).getJSONArray("aLists").getJSONObject(0);
        assertEquals("V", memo.getString("type"));
        // A voice memo's text is its storage URL under the firebase_storage_voice prefix, and
        // fetching that URL must answer HTTP 200.
        assertTrue(memo.getString("memo").startsWith(app.getString(R.string.firebase_storage_voice) + "/"));
        assertEquals(200, ((HttpURLConnection) new URL(memo.getString("memo")).openConnection()).getResponseCode());
        waitFor(() -> app.getString(R.string.msg_send_done).equals(ShadowToast.getTextOfLatestToast()));

        // A recording whose upload fails closes the progress and says so.
        card.findViewById(R.id.btnVoice).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmYes).performClick();
        record = shadowOf(main).getNextStartedActivityForResult();
        // The result intent is prepared while still online. offline() is applied only before the
        // result is delivered, so the failure falls on the upload.
        Intent recorded = record(record.intent);
        offline();
        shadowOf(main).receiveResult(record.intent, Activity.RESULT_OK, recorded);
        assertUploadFailed();
    }

    @Test
    public void firstFeelShowsCandidateAndAStarLeadsToTheWait() throws Exception {
        newMember(unique("첫인상"), "F");
        String me = signIn(newMember(unique("나"), "M"));
        // The candidate is fetched from the backend first, so the screen's name line and photo
        // count can be compared with it.
        JSONObject candidate = call("GET", url(R.string.estimate_url) + "/" + me, null);
        MainActivity main = startMain();
        View view = tab(main, FirstFeelFragment.class);

        waitFor(() -> view.findViewById(R.id.layoutEstimate).getVisibility() == View.VISIBLE);
        assertTrue(text(view.findViewById(R.id.txtUserDesc1)).startsWith(candidate.getString("nickname") + " ("));
        // The photo pager is child 0 of infinite_anim_circle.
        ViewPager photos = (ViewPager) ((ViewGroup) view.findViewById(R.id.infinite_anim_circle)).getChildAt(0);
        assertEquals(candidate.getJSONArray("aPhotoLists").length(), photos.getAdapter().getCount());

        // Tapping imgRating4 sends the rating. After a second of looper time, the waiting layout
        // replaces the estimate layout.
        view.findViewById(R.id.imgRating4).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> view.findViewById(R.id.layoutWating).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.layoutEstimate).getVisibility());
        // The remaining wait shows as hours, minutes and seconds; the pattern accepts 00 : 00 : 10
        // up to 00 : 00 : 29.
        assertTrue(text(view.findViewById(R.id.txtWatingTime)).matches("00 : 00 : [12]\\d"));
        JSONArray rated = call("GET", url(R.string.estimate_my_url) + "/" + me, null).getJSONArray("aLists");
        // The newest rating on the backend must be for the candidate that was shown.
        assertEquals(candidate.getString("fuidx"), rated.getJSONObject(0).getString("fuidx"));
    }

    @Test
    public void onlineGridListsActiveMembersOpensProfileAndRefreshes() throws Exception {
        String first = unique("온라인");
        newMember(first, "F");
        String me = signIn(newMember(unique("나"), "M"));
        MainActivity main = startMain();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        View view = tab(main, OnlineFragment.class);
        RecyclerView grid = view.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getChildCount() > 0);
        // The first cell must show the nickname first, followed by " (" and the rest of its label.
        assertTrue(text(grid.getChildAt(0).findViewById(R.id.txtNickname)).startsWith(first + " ("));

        grid.getChildAt(0).performClick();
        Intent profile = nextStarted(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(uidOf(me, first), profile.getStringExtra(ProfileActivity.KEY_UID));

        // This member is created after the grid loaded, so it can appear only through a refresh.
        String second = unique("새로");
        newMember(second, "M");
        SwipeRefreshLayout swipe = view.findViewById(R.id.swipeRefreshLayout);
        long t = SystemClock.uptimeMillis();
        // The pull runs from y=10 to y=800 in steps, far past the trigger distance, so releasing
        // starts the refresh. Each event takes t as downTime before t advances 20 ms for its
        // eventTime.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_MOVE, 800}, {MotionEvent.ACTION_UP, 800}}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, e[0], 100, e[1], 0));
        }
        assertTrue(swipe.isRefreshing());
        // Robolectric draws no frames, so the spinner's animation never reports its end, where
        // SwipeRefreshLayout calls the refresh listener: end it as its last frame would.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(swipe.getChildAt(1));
        waitFor(() -> text(grid.getChildAt(0).findViewById(R.id.txtNickname)).startsWith(second + " ("));
        assertFalse(swipe.isRefreshing());
        // Counting first's entries across all items shows the refresh replaced the list rather
        // than adding a second copy.
        int shown = 0;
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            if (((OnlineAdapter) grid.getAdapter()).get(i).getNickname().equals(first)) shown++;
        }
        assertEquals(1, shown);
    }

    @Test
    public void nearbyAsksForLocationThenReportsTheStoredPosition() throws Exception {
        // The other member is in Busan; new accounts log in at Seoul, tens of km away.
        String other = newMember(unique("근처"), "F");
        // Requesting the area list as the other member, with these coordinates, is what stores
        // that member's position on the backend.
        String areaOfOther = url(R.string.area_list_url) + "/" + other + "/35.1796/129.0756";
        call("GET", areaOfOther, null);
        String myName = unique("나");
        signIn(newMember(myName, "M"));

        MainActivity main = startMain();
        // Without location permission, MainActivity asks for ACCESS_FINE_LOCATION alone.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = startMain();
        // Once the permission is granted, a new MainActivity requests nothing.
        assertNull(shadowOf(main).getLastRequestedPermission());

        Location here = new Location("");
        here.setLatitude(35.1800);
        here.setLongitude(129.0760);
        // The stored position is within 0.0004 degrees of the other member's coordinates in both
        // latitude and longitude.
        app.setCurrentLocation(here);
        // Before the area tab opens, the other member's area list must not include this member
        // yet.
        assertFalse(call("GET", areaOfOther, null).toString().contains(myName));
        // The map never becomes ready under Robolectric (no Play services), so the reply's markers
        // cannot be drawn; what shows is that the request went out with the stored position.
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        // Selecting tab 3 sends the area request with the stored position. The other member's area
        // list then includes this member's nickname.
        waitFor(() -> call("GET", areaOfOther, null).toString().contains(myName));
    }
}

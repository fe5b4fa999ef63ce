/*
 * Exercises the member lists, rankings, alarms, phone-book block, settings, shop and
 * VisionDetector screens end to end under Robolectric. Each test signs in a fresh member and sets
 * up server state with direct GET and POST calls. It then builds the screen and waits with waitFor
 * for the asynchronous loads. Finally it checks views, started intents and the server's own
 * answers. The helpers get, onlineNicknames, row and text turn server JSON and adapter rows into
 * plain strings to compare. Contacts and Billing answer the contacts query and the billing calls
 * with data the test controls, and Contacts must be filled through contacts before a screen
 * queries it.
 */
package net.melnetor.elan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * New members, people passed nearby, rankings, alarms, phone-book block, settings, shop and
 * VisionDetector.
 */
public class ListsShopTest extends ElanTestCase {


    /**
     * Builds a GET to the resource's URL followed by a slash and args, such as "uid/1", sends no
     * body, and returns the JSON answer that call gives back.
     */
    private JSONObject get(int pathRes, String args) throws Exception {
        return call("GET", url(pathRes) + "/" + args, null);
    }

    /**
     * Returns the aLists array of page 1 of the online list, as seen by viewer, as one JSON
     * string, so a test can check with contains whether a nickname appears in it.
     */
    private String onlineNicknames(String viewer) throws Exception {
        return get(R.string.online_url, viewer + "/1").getJSONArray("aLists").toString();
    }

    /** A row of a RecyclerView as its adapter creates and binds it. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding a holder by hand reads the row without waiting for a layout pass.
        // Each call returns a new view, so a test that clicks must keep the view it got, as the
        // ranking loop does by calling row again for the match.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View view, int id) {
        // findViewById gives null for an id missing from the view, which ends here in a
        // NullPointerException. A view that is not a TextView fails with a ClassCastException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // ---- new members ---------------------------------------------------------------------

    @Test
    public void likingANewMemberEarnsCherriesAndTellsThem() throws Exception {
        String myNick = unique("좋아");
        signIn(newMember(myNick, "M"));
        String nickname = unique("신규");
        String other = newMember(nickname, "F");
        // The liker starts at 300 cherries, so one like must bring the balance to 310.
        app.writePoint("300");

        PeopleActivity people = Robolectric.buildActivity(PeopleActivity.class).setup().get();
        TextView card = people.findViewById(R.id.txtUserDesc1);
        // The card loads asynchronously, so the test waits until txtUserDesc1 starts with the new
        // member's nickname and " (" before liking; a click before that would act on whatever card
        // happened to be shown.
        waitFor(() -> card.getText().toString().startsWith(nickname + " ("));
        people.findViewById(R.id.btnLike).performClick();

        // Waiting on the stored balance rather than the toast ties the check to the credit itself:
        // 300 plus 10 gives "310", and the toast must name the same 10.
        waitFor(() -> app.readPoint().equals("310"));
        assertEquals(String.format(app.getString(R.string.msg_add_cherry), "10"), ShadowToast.getTextOfLatestToast());
        // Only the first entry of the liked member's first alarm page is checked, and its message
        // must begin with the liker's nickname.
        JSONObject alarm = get(R.string.alarm_url, other + "/1").getJSONArray("aLists").getJSONObject(0);
        assertTrue(alarm.getString("msg").startsWith(myNick));
    }

    @Test
    public void cardOfAMemberWhoBlockedMeMovesOnWithoutCherries() throws Exception {
        String myNick = unique("싫어");
        signIn(newMember(myNick, "M"));
        String nickname = unique("차단");
        String other = newMember(nickname, "F");
        app.writePoint("300");

        PeopleActivity people = Robolectric.buildActivity(PeopleActivity.class).setup().get();
        TextView card = people.findViewById(R.id.txtUserDesc1);
        waitFor(() -> card.getText().toString().startsWith(nickname + " ("));
        // The block is made from the other member's side after the card is already on screen, so
        // the dislike goes to a member who now blocks the viewer.
        call("POST", url(R.string.userBlock_url), JsonRequests.addBlock(other, uidOf(other, myNick)));
        people.findViewById(R.id.btnDislike).performClick();

        // The server answers "10900": the next card, or the waiting screen when none is left.
        waitFor(() -> !card.getText().toString().startsWith(nickname + " (")
                || people.findViewById(R.id.layoutWating).getVisibility() == View.VISIBLE);
        // The balance stays at 300 and no toast is shown, so dealing with a blocking member
        // neither costs nor earns cherries.
        assertEquals("300", app.readPoint());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // ---- people passed nearby -----------------------------------------------------------

    @Test
    public void passedMemberIsListedUnderItsDayAndOpensTheProfile() throws Exception {
        String me = signIn(newMember(unique("스침"), "M"));
        String nickname = unique("인연");
        String other = newMember(nickname, "F");
        get(R.string.area_list_url, me + "/35.1796/129.0756");
        get(R.string.area_list_url, other + "/35.1801/129.0760");

        PastPeopleActivity past = Robolectric.buildActivity(PastPeopleActivity.class).setup().get();
        ListView list = past.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        waitFor(() -> adapter.getCount() > 0);
        // The list mixes day labels and cards. position stays -1 if no card carries the nickname,
        // and the getView call below then fails. When the nickname appears more than once, the
        // last match wins.
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            ListEntry entry = (ListEntry) adapter.getItem(i);
            if (entry.getType() == ListEntry.TYPE_CARD && entry.getNickname().equals(nickname)) position = i;
        }
        // Formatting in the US locale keeps the digits ASCII, so the label in row 0 must read like
        // 2024-05-17 for the current day.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertEquals(today, text(adapter.getView(0, null, list), R.id.txtLabel));
        View card = adapter.getView(position, null, list);
        assertEquals(nickname, text(card, R.id.txtNickname));

        // Clicking the label row must start nothing. Only a card row opens ProfileActivity,
        // carrying the uid that uidOf gives for that nickname as seen by the viewer.
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        assertNull(shadowOf(past).getNextStartedActivity());
        list.performItemClick(card, position, position);
        Intent profile = nextStarted(past);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(uidOf(me, nickname), profile.getStringExtra(ProfileActivity.KEY_UID));
    }

    // ---- rankings -----------------------------------------------------------------------

    @Test
    public void ratedMemberIsRankedTodayAndThisWeek() throws Exception {
        String me = signIn(newMember(unique("평가"), "M"));
        String nickname = unique("랭킹");
        newMember(nickname, "F");
        String uid = uidOf(me, nickname);
        // A rating of 5 given from the profile is what the test expects to put the other member
        // into both the daily and the weekly ranking.
        call("POST", url(R.string.estimate_action_url), JsonRequests.estimateAction(me, uid, "5", "profile"));

        ActivityController<RankingActivity> screen = Robolectric.buildActivity(RankingActivity.class).setup();
        RankingActivity ranking = screen.get();
        // The screen holds exactly two fragments, one per tab, and the loop picks the rank URL by
        // whether the tab is a RankTodayFragment.
        assertEquals(2, ranking.getSupportFragmentManager().getFragments().size());
        List<TextView> countdowns = new ArrayList<TextView>();
        for (Fragment tab : ranking.getSupportFragmentManager().getFragments()) {
            int rankUrl = tab instanceof RankTodayFragment ? R.string.rank_day_url : R.string.rank_week_url;
            RecyclerView list = tab.getView().findViewById(R.id.recyclerView);
            waitFor(() -> list.getAdapter().getItemCount() > 0);
            // The server's ranking, asked for as the same viewer, gives the rank the row must
            // show. rank stays null if the uid is absent, and that then fails against the shown
            // text.
            JSONArray ranks = get(rankUrl, me).getJSONArray("aLists");
            String rank = null;
            for (int i = 0; i < ranks.length(); i++) {
                if (ranks.getJSONObject(i).getString("uidx").equals(uid)) rank = ranks.getJSONObject(i).getString("rank");
            }
            View item = null;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // Rows are matched on the nickname followed by "(", because the row text carries
                // more after the name. The last match is kept.
                if (text(row(list, i), R.id.txtNickname).startsWith(nickname + "(")) item = row(list, i);
            }
            assertEquals(rank, text(item, R.id.txtNo));
            // The countdown to the next ranking reads like "12 : 05 : 09": hours with any number
            // of digits, then minutes and seconds with two digits each.
            assertTrue(text(tab.getView(), R.id.txtNextTime).matches("\\d+ : \\d\\d : \\d\\d"));
            countdowns.add(tab.getView().findViewById(R.id.txtNextTime));

            item.performClick();
            Intent profile = nextStarted(ranking);
            assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals(uid, profile.getStringExtra(ProfileActivity.KEY_UID));
        }

        // Once the screen is gone, its countdowns stop.
        screen.pause().stop().destroy();
        String[] left = {countdowns.get(0).getText().toString(), countdowns.get(1).getText().toString()};
        // idleFor advances Robolectric's main-looper clock, so any callback posted to tick a
        // countdown would run within these 3 seconds and change the texts taken just before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(left), Arrays.asList(countdowns.get(0).getText().toString(), countdowns.get(1).getText().toString()));
    }

    // ---- alarms -------------------------------------------------------------------------

    @Test
    public void alarmsOpenTheirScreenAndCanBeDeleted() throws Exception {
        String myNick = unique("알림");
        String me = signIn(newMember(myNick, "M"));
        String nickname = unique("상대");
        String other = newMember(nickname, "F");
        String myUid = uidOf(other, myNick), uid = uidOf(me, nickname);
        // I ask for a chat and the other accepts (C002), then sends me a memo (U001).
        call("POST", url(R.string.chat_request), JsonRequests.requestChat(me, uid));
        // The pending offer is read from the other member's view of the requester, and its
        // offer_idx is what the answer has to name.
        String offer = get(R.string.userInfo_url, other + "/" + myUid).getJSONObject("chat").getString("offer_idx");
        // Answering "Y" accepts the offer. The returned chat_idx is the room the chat alarm must
        // hand to ChatActivity.
        String room = call("POST", url(R.string.chat_response), JsonRequests.responseChat(other, myUid, offer, "Y")).getString("chat_idx");
        call("POST", url(R.string.memo_send_url), JsonRequests.sendMemo(other, myUid, "안녕하세요", "N", "M"));

        AlarmActivity alarms = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        RecyclerView list = alarms.findViewById(R.id.recyclerView);
        // Exactly two alarms are expected: row 0, starting with the sender's nickname, opens the
        // profile, and row 1 opens the chat room.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(text(row(list, 0), R.id.txtMsg).startsWith(nickname));

        row(list, 0).performClick();
        Intent profile = nextStarted(alarms);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(uid, profile.getStringExtra(ProfileActivity.KEY_UID));
        row(list, 1).performClick();
        Intent chat = nextStarted(alarms);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The room travels as a serialized MessageItem under KEY_ROOM; its index must equal
        // chat_idx and its uid the partner's uid.
        MessageItem chatRoom = (MessageItem) chat.getSerializableExtra(ChatActivity.KEY_ROOM);
        assertEquals(room, chatRoom.getIdx());
        assertEquals(uid, chatRoom.getUid());
        // The wait ends once no alarm on page 1 still has read_flag N.
        waitFor(() -> !get(R.string.alarm_url, me + "/1").toString().contains("\"read_flag\":\"N\""));

        // txtEdit switches the list into edit mode, where rows show imgDelete. Deleting row 0, the
        // profile alarm, must leave one row on screen and one alarm on the server, and that alarm
        // leads to the chat room.
        alarms.findViewById(R.id.txtEdit).performClick();
        View delete = row(list, 0).findViewById(R.id.imgDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        JSONArray left = get(R.string.alarm_url, me + "/1").getJSONArray("aLists");
        assertEquals(1, left.length());
        assertEquals(ScreenNames.SCREEN_CHAT_ROOM, left.getJSONObject(0).getString("nextGo"));
    }

    @Test
    public void alarmsKeepTheirRowsWhenTheNextPageComesBackEmpty() throws Exception {
        String myNick = unique("많은");
        String me = signIn(newMember(myNick, "M"));
        String other = newMember(unique("보낸"), "F");
        String myUid = uidOf(other, myNick);
        // Sending 21 memos makes one more alarm than the 20 the first page shows, so reaching the
        // end of the list asks for a second page.
        for (int i = 0; i < 21; i++) {
            call("POST", url(R.string.memo_send_url), JsonRequests.sendMemo(other, myUid, "쪽지 " + i, "N", "M"));
        }
        AlarmActivity alarms = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        RecyclerView list = alarms.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 20);

        // The alarms are deleted elsewhere before the next page is asked for.
        for (int i = 0; i < 21; i++) {
            // Each pass deletes whatever alarm is first on page 1, so 21 passes remove as many
            // alarms as were sent while the screen still holds its 20 rows.
            JSONObject alarm = get(R.string.alarm_url, me + "/1").getJSONArray("aLists").getJSONObject(0);
            call("POST", url(R.string.alarm_del_url), JsonRequests.delAlarm(me, alarm.getString("idx")));
        }
        // Scrolling to the last row, idling the main looper and ending the scroll triggers the
        // request for the next page. The loading dialog shown for that request must close before
        // the checks.
        list.scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idle();
        stopScrolling(list);
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        // An empty next page must not clear the list: all 20 rows stay, and the list itself stays
        // visible.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    // ---- phone-book block and settings ----------------------------------------------

    /** The device's contacts as ContactsContract serves them: number, name, photo id, id. */
    public static class Contacts extends ContentProvider {
        /**
         * The list is static so a test can fill it before Robolectric creates the provider. It
         * outlives each test, which is why contacts clears it first.
         */
        static final List<Object[]> rows = new ArrayList<Object[]>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sortOrder) {
            // Every query returns all rows under the caller's columns and ignores the uri,
            // selection, args and sort order. MatrixCursor.addRow throws IllegalArgumentException
            // when a row's length differs from the number of columns asked for.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Writes are not supported: getType and insert return null, and delete and update
            // report zero rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String phoneNumber() {
        // Two separate Random draws fill the 010-NNNN-NNNN pattern with zero-padded digits; for
        // example 42 and 7 give 010-0042-0007.
        return String.format(Locale.US, "010-%04d-%04d", new Random().nextInt(10000), new Random().nextInt(10000));
    }

    /** A member who signed up from a phone with that number (sent in Base64, as LoginActivity sends it). */
    private String memberWithPhone(String nickname, String phone) throws Exception {
        // Signs up through the login call with a fresh random UUID and the phone number in Base64,
        // agrees to the contracts, then joins with one uploaded photo. The order is needed because
        // each later call uses the token the login returned.
        String body = JsonRequests.Login("A", UUID.randomUUID().toString(), null, "", "", "GMT+09:00",
                "", "ko", "KR", "37.5665", "126.9780", ElanUtils.encodeBase64(phone));
        String token = call("POST", url(R.string.user_url), body).getString("token");
        call("POST", url(R.string.contract_agree_url), JsonRequests.contractAgree(token, "Y", "Y", "Y"));
        JSONArray photos = new JSONArray().put(uploadPhoto(0xff996633));
        JSONArray data = new JSONArray().put(new JSONObject().put("flag", "O").put("type", "F").put("md5hash", ""));
        call("POST", url(R.string.userInfo_url), JsonRequests.join(token, nickname, "F", "1992-03-04", "", photos, data));
        return token;
    }

    private void contacts(Object[]... rows) {
        // Replaces the rows, then registers Contacts under the contacts authority, so later
        // queries on ContactsContract URIs reach it.
        Contacts.rows.clear();
        Contacts.rows.addAll(Arrays.asList(rows));
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void phoneBookFromSettingsBlocksTheContactsLeftSwitchedOn() throws Exception {
        String me = signIn(newMember(unique("주소"), "M"));
        String blocked = unique("지인"), kept = unique("친구");
        String blockedPhone = phoneNumber(), keptPhone = phoneNumber();
        memberWithPhone(blocked, blockedPhone);
        memberWithPhone(kept, keptPhone);
        // Each row holds number, name, photo id 0 and contact id, in the order the provider's
        // class comment gives.
        contacts(new Object[] {blockedPhone, "김지인", 0L, 1L}, new Object[] {keptPhone, "박친구", 0L, 2L});
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Switch alarm = setting.findViewById(R.id.switchAlarm);
        Switch phoneBook = setting.findViewById(R.id.switchPhoneBook);
        // The switches are filled from the server, so the test waits for the stored alarm value to
        // appear before clicking the phone-book switch.
        waitFor(alarm::isChecked);
        phoneBook.performClick();
        // Switching the phone book on does not save at once; it starts PhoneBookActivity for a
        // result with request code 1001.
        ShadowActivity.IntentForResult started = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(PhoneBookActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1001, started.requestCode);

        PhoneBookActivity book = Robolectric.buildActivity(PhoneBookActivity.class, started.intent).setup().get();
        ListView list = book.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        View friend = list.getAdapter().getView(1, null, list);
        assertEquals("박친구", text(friend, R.id.txtDisplayName));
        // Switches start on. Clicking row 1's switch turns blocking off for the second contact
        // only, and row 0 stays on.
        friend.findViewById(R.id.switchBlock).performClick();
        // A row made again, as scrolling makes it, shows the switch as the user left it.
        assertFalse(((Switch) list.getAdapter().getView(1, null, list).findViewById(R.id.switchBlock)).isChecked());
        // Done finishes the screen with RESULT_OK.
        book.findViewById(R.id.txtDone).performClick();
        waitFor(book::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());

        // Handing that result back to the settings screen turns the switch on and saves addr_onoff
        // Y. Afterwards the online list lacks the blocked contact's nickname but still holds the
        // kept one.
        shadowOf(setting).receiveResult(started.intent, shadowOf(book).getResultCode(), null);
        assertTrue(phoneBook.isChecked());
        waitFor(() -> get(R.string.userSettingInfo, me).getString("addr_onoff").equals("Y"));
        String online = onlineNicknames(me);
        assertFalse(online.contains(blocked));
        assertTrue(online.contains(kept));
    }

    @Test
    public void phoneBookWithoutPermissionAsksForItAndBackCancels() throws Exception {
        signIn(newMember(unique("권한"), "F"));
        contacts(new Object[] {phoneNumber(), "이웃", 0L, 1L});

        PhoneBookActivity book = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
        ListView list = book.findViewById(R.id.listView);
        // Without READ_CONTACTS, the screen shows the permission toast, lists nothing and requests
        // that one permission with code 1001.
        assertEquals(app.getString(R.string.msg_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
        ShadowActivity.PermissionsRequest asked = shadowOf(book).getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), Arrays.asList(asked.requestedPermissions));

        // A denial adds a second toast and leaves the list empty. A later grant, sent with the
        // same code, loads the single contact.
        book.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, list.getAdapter().getCount());
        book.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, list.getAdapter().getCount());

        // Back finishes the screen with RESULT_CANCELED.
        book.findViewById(R.id.btnBack).performClick();
        assertTrue(book.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(book).getResultCode());
    }

    @Test
    public void settingsShowTheStoredValuesAndSaveSwitches() throws Exception {
        String me = signIn(newMember(unique("설정"), "F"));
        // Stores N and Y, which the screen must then show as the alarm off and the phone book on.
        call("POST", url(R.string.userSettingSave), JsonRequests.settingSave(me, "N", "Y"));

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Switch alarm = setting.findViewById(R.id.switchAlarm);
        Switch phoneBook = setting.findViewById(R.id.switchPhoneBook);
        // Waiting on the phone-book switch covers the load, after which app.getAlarm mirrors the
        // stored N.
        waitFor(phoneBook::isChecked);
        assertFalse(alarm.isChecked());
        assertEquals("N", app.getAlarm());
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The version label is "Ver. " followed by the package's versionName, read from the
        // window's decor view.
        assertEquals("Ver. " + version, text(setting.getWindow().getDecorView(), R.id.txtVersion));

        // Turning the alarm on changes app.getAlarm at once, before the server save that the test
        // then waits for.
        alarm.performClick();
        assertEquals("Y", app.getAlarm());
        waitFor(() -> get(R.string.userSettingInfo, me).getString("onoff").equals("Y"));
        // Switching the phone book off saves at once, without the phone-book screen.
        phoneBook.performClick();
        assertNull(shadowOf(setting).getNextStartedActivity());
        waitFor(() -> get(R.string.userSettingInfo, me).getString("addr_onoff").equals("N"));
    }

    // ---- shop ---------------------------------------------------------------------------

    @Test
    public void shopShowsTheRecommendedMemberAndSellsNothingWithoutBilling() throws Exception {
        String me = signIn(newMember(unique("상점"), "M"));
        // A second member gives the shop someone to recommend; which member that is, is read back
        // from dating_pay_url.
        newMember(unique("추천"), "F");

        ActivityController<ShopActivity> screen = Robolectric.buildActivity(ShopActivity.class).setup();
        ShopActivity shop = screen.get();
        waitFor(() -> shop.findViewById(R.id.datingCardView).getVisibility() == View.VISIBLE);
        JSONObject pick = get(R.string.dating_pay_url, me);
        assertEquals(pick.getString("nickname"), text(shop.findViewById(R.id.datingCardView), R.id.txtNickname));
        assertEquals(View.GONE, shop.findViewById(R.id.cardFreePoint).getVisibility());

        // The profile image opens the recommended member's profile by fuidx. btnMemo and btnChat
        // open MemoDialog and ChatRequestDialog instead of starting an activity.
        shop.findViewById(R.id.imgProfile).performClick();
        Intent profile = shadowOf(shop).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(pick.getString("fuidx"), profile.getStringExtra(ProfileActivity.KEY_UID));
        shop.findViewById(R.id.btnMemo).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MemoDialog);
        shop.findViewById(R.id.btnChat).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChatRequestDialog);

        // Without Google Play the billing service answers unpaid: no purchase flow, no cherries.
        shop.findViewById(R.id.layoutItem3000).performClick();
        // No intent sender is started, and the server balance stays at 300.
        assertNull(shadowOf(shop).getLastIntentSenderRequest());
        assertEquals("300", get(R.string.userInfo_url, me + "/0").getString("cherry"));

        // Once the screen is gone, the free-cherry card is no longer checked.
        screen.pause().stop().destroy();
        // The card is made visible by hand after destroy; if 2 seconds of posted work leave it
        // visible, nothing hides it any more.
        shop.findViewById(R.id.cardFreePoint).setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.cardFreePoint).getVisibility());
    }

    /** A test's own Play billing: it hands out a buy intent and records what is consumed. */
    private static class Billing extends IInAppBillingService.Stub {
        /**
         * skus and payloads record each getBuyIntent call in order, so payloads.get(1) is the
         * payload of the second purchase started.
         */
        final List<String> skus = new ArrayList<String>(), payloads = new ArrayList<String>();
        final List<String> consumed = new ArrayList<String>();

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            skus.add(sku);
            payloads.add(payload);
            Bundle bundle = new Bundle();
            // Response code 0 together with a BUY_INTENT is what the shop launches as an intent
            // sender. The PendingIntent wraps an empty Intent and carries FLAG_IMMUTABLE.
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                    org.robolectric.RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Records each consumed token and reports 0 for every one.
            consumed.add(purchaseToken);
            return 0;
        }
    }

    /** The result Play hands back for a finished purchase. */
    private static Intent purchase(String orderId, String sku, String payload) throws Exception {
        // The token is "token-" plus the order id, so a test can tell which purchase was consumed;
        // for example GPA.2 gives token-GPA.2. developerPayload is the value the shop compares
        // against its own.
        JSONObject data = new JSONObject().put("orderId", orderId).put("packageName", "net.melnetor.elan")
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", "token-" + orderId);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
    }

    @Test
    public void purchaseIsConsumedAndCreditedOnlyWithTheAppsPayload() throws Exception {
        String me = signIn(newMember(unique("구매"), "M"));
        Billing billing = new Billing();
        // Registering Billing for this bind intent, aimed at the com.android.vending package, is
        // what connects the shop's bindService to the test's object.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);

        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // Idling lets the service connection reach the shop before the item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shop.findViewById(R.id.layoutItem3000).performClick();
        assertEquals(Arrays.asList("cherry_3000_inapp"), billing.skus);
        assertEquals(PurchaseUtil.getDeveloperPayload(me), billing.payloads.get(0));
        assertEquals(ShopActivity.BILLING_INAPP_REQUEST, shadowOf(shop).getLastIntentSenderRequest().requestCode);
        // A purchase made for another payload is consumed but not reported.
        String otherDay = Base64.encodeToString((me + "_20000101").getBytes("UTF-8"), Base64.NO_WRAP);
        shop.onActivityResult(ShopActivity.BILLING_INAPP_REQUEST, Activity.RESULT_OK, purchase("GPA.1", "cherry_3000_inapp", otherDay));
        assertEquals(Arrays.asList("token-GPA.1"), billing.consumed);

        // The second buy records payloads.get(1). Returning that payload lets the shop credit 5000
        // on top of 300, giving 5300 both locally and on the server, and consumes both tokens in
        // order.
        shop.findViewById(R.id.layoutItem5000).performClick();
        shop.onActivityResult(ShopActivity.BILLING_INAPP_REQUEST, Activity.RESULT_OK,
                purchase("GPA.2", "cherry_5000_inapp", billing.payloads.get(1)));
        waitFor(() -> app.readPoint().equals("5300"));
        assertEquals(Arrays.asList("token-GPA.1", "token-GPA.2"), billing.consumed);
        assertEquals("5300", get(R.string.userInfo_url, me + "/0").getString("cherry"));
        assertEquals(String.format(app.getString(R.string.msg_purchase_cherry), "5000"),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtMsg));
    }

    // ---- VisionDetector -----------------------------------------------------------------

    @Test
    public void faceAndLabelReportsOfTheOwnPhotoPassTheInterview() throws Exception {
        String me = signIn(newMember(unique("얼굴"), "F"));
        // The member's first photo URL is the input for both detections, and interview must not be
        // Y yet.
        String photo = get(R.string.userInfo_url, me + "/0").getJSONArray("photo").getJSONObject(0).getString("url");
        assertNotEquals("Y", get(R.string.userInfo_url, me + "/0").getString("interview"));

        VisionDetector detector = VisionDetector.getInstance(app);
        // Labels run first, and the test waits until the stored label result for the photo is 100.
        // Only then does the face check run, after which the server must set interview to Y and
        // the stored face result must be 100.
        detector.labelDetect(photo);
        waitFor(() -> app.readLabelDetection(photo) == 100);
        detector.faceDetect(photo);
        waitFor(() -> get(R.string.userInfo_url, me + "/0").getString("interview").equals("Y"));
        assertEquals(100, app.readFaceDetection(photo));
    }
}

/*
 * Robolectric tests for the memo and chat flows, each starting from fresh members created through
 * members() or openRoom(). Backend state is seeded and read back with call() and JsonRequests
 * bodies, while screens are built with Robolectric and driven by clicks, activity results and
 * pushed data messages. The chat helpers chain: openRoom creates an accepted room, say posts B's
 * messages, openChat reaches ChatActivity through the room list, and messages, row, send and sent
 * read and drive its ListView. Asynchronous replies are awaited with waitFor conditions and
 * main-looper idling. The static Gallery provider answers gallery picks with whatever file its
 * path field names.
 */
package net.melnetor.elan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Sending a memo, the memo box, the chat room list and the one-to-one chat. */
public class MemoChatTest extends ElanTestCase {

    /**
     * Set by members(). a and b are what signIn and newMember return, used as each member's path
     * segment in backend URLs and as the sender in JsonRequests.
     */
    private String nickA, nickB, a, b;

    /** Signs in a new member A, beside a new member B. */
    private void members(String base) throws Exception {
        // The suffix is nanoTime modulo 1,000,000, so it has at most six digits. The two reads
        // happen in sequence, so B's suffix differs from A's unless the clock wraps exactly.
        nickA = base + "A" + System.nanoTime() % 1000000;
        nickB = base + "B" + System.nanoTime() % 1000000;
        // Only A is signed in, so every screen acts as A while B exists only on the backend.
        a = signIn(newMember(nickA, "M"));
        b = newMember(nickB, "F");
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }


    /**
     * Returns the aLists array of GET url/token/arg. arg is a page number for the memo and chat
     * lists and a room index for chat_msg_list.
     */
    private JSONArray list(int pathRes, String token, Object arg) throws Exception {
        return call("GET", url(pathRes) + "/" + token + "/" + arg, null).getJSONArray("aLists");
    }

    private JSONObject sendMemo(String from, String toUid, String memo, String type) throws Exception {
        // The fourth sendMemo argument is the reply flag. Passing "N" makes these memos plain
        // sends rather than replies.
        return call("POST", url(R.string.memo_send_url), JsonRequests.sendMemo(from, toUid, memo, "N", type));
    }

    /** The memo dialog of ProfileActivity's btnMemo, once the member's profile has loaded. */
    private Dialog memoDialogFor(String nickname, String uid) throws Exception {
        Intent intent = new Intent(app, ProfileActivity.class).putExtra(ProfileActivity.KEY_UID, uid);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // Waiting for the nickname line shows the profile has loaded before btnMemo is pressed.
        waitFor(() -> text(profile.findViewById(R.id.txtNickname)).startsWith(nickname + " ("));
        profile.findViewById(R.id.btnMemo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(nickname, text(dialog.findViewById(R.id.txtNickname)));
        return dialog;
    }

    private static void type(Dialog dialog, String memo) {
        ((EditText) dialog.findViewById(R.id.edtMemo)).setText(memo);
        // Fills the memo and confirms in one step; the empty-memo test confirms without calling
        // this.
        dialog.findViewById(R.id.btnConfirmYes).performClick();
    }

    @Test
    public void memoFromProfileIsSentAndItsCherriesStored() throws Exception {
        members("쪽지");

        Dialog dialog = memoDialogFor(nickB, uidOf(a, nickB));
        type(dialog, "주말에 시간 있어요?");
        waitFor(() -> !dialog.isShowing());

        assertEquals(app.getString(R.string.msg_send_done), ShadowToast.getTextOfLatestToast());
        // A's cherry balance on the backend must equal what the app stored and must no longer be
        // 300.
        String cherry = call("GET", url(R.string.userInfo_url) + "/" + a + "/0", null).getString("cherry");
        assertEquals(cherry, app.readPoint());
        assertNotEquals("300", cherry);
        // B's newest received memo is entry 0 of page 1.
        JSONObject got = list(R.string.memo_url, b, 1).getJSONObject(0);
        assertEquals(nickA, got.getString("nickname"));
        assertEquals("주말에 시간 있어요?", got.getString("memo"));
        assertEquals("M", got.getString("type"));
    }

    @Test
    public void emptyMemoIsNotSentAndARefusalShowsTheServerMessage() throws Exception {
        members("차단");
        String uidB = uidOf(a, nickB);
        // B blocks A before the dialog opens, so a send from A is refused by the backend.
        call("POST", url(R.string.userBlock_url), JsonRequests.addBlock(b, uidOf(b, nickA)));

        Dialog dialog = memoDialogFor(nickB, uidB);
        // Confirming with no text must neither close the dialog nor show a toast. The sleep and
        // idle give a send, had one started, time to surface first.
        dialog.findViewById(R.id.btnConfirmYes).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNull(ShadowToast.getLatestToast());

        // Posting the same send directly gives the refusal whose non-zero rsCode and message the
        // dialog must reproduce.
        JSONObject refusal = sendMemo(a, uidB, "안녕", "M");
        assertNotEquals("0", refusal.getString("rsCode"));
        type(dialog, "안녕");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(refusal.getString("message"), ShadowToast.getTextOfLatestToast());
    }

    /** The memo list of one tab of the memo box. */
    private static RecyclerView memoList(MemoActivity box, Class<? extends Fragment> tab) {
        for (Fragment f : box.getSupportFragmentManager().getFragments()) {
            // The fragment's view must already exist, since its recyclerView is read directly.
            if (tab.isInstance(f)) return f.getView().findViewById(R.id.recyclerView);
        }
        throw new AssertionError(tab + " not attached");
    }

    /** Row position of the list as the RecyclerView binds it. */
    private static View row(RecyclerView list, int position) {
        // Creates and binds a fresh holder of view type 0, so the row reflects the adapter's data
        // even if the RecyclerView has laid out nothing.
        MemoAdapter adapter = (MemoAdapter) list.getAdapter();
        MemoAdapter.MemoViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Opens the memo box, waits for its lists and taps the first received memo. */
    private MemoDetailActivity openReceived(ActivityController<MemoActivity> box, int count) throws Exception {
        RecyclerView received = memoList(box.get(), MemoReceivedFragment.class);
        waitFor(() -> received.getAdapter().getItemCount() == count);
        row(received, 0).performClick();
        Intent detail = nextStarted(box.get());
        // The "recv" flag marks the detail as opened from the received side.
        assertEquals("recv", detail.getStringExtra(MemoDetailActivity.KEY_FLAG));
        return Robolectric.buildActivity(MemoDetailActivity.class, detail).setup().get();
    }

    @Test
    public void memoBoxListsBothSidesAndOpeningAMemoMarksItRead() throws Exception {
        members("함");
        // One memo each way, so each tab should end up with exactly one row.
        sendMemo(b, uidOf(b, nickA), "받은 쪽지", "M");
        sendMemo(a, uidOf(a, nickB), "보낸 쪽지", "M");

        ActivityController<MemoActivity> box = Robolectric.buildActivity(MemoActivity.class).setup();
        TabLayout tabs = box.get().findViewById(R.id.tabs);
        assertEquals(app.getString(R.string.title_recv_memo), tabs.getTabAt(0).getText().toString());
        assertEquals(app.getString(R.string.title_send_memo), tabs.getTabAt(1).getText().toString());
        RecyclerView received = memoList(box.get(), MemoReceivedFragment.class);
        RecyclerView sent = memoList(box.get(), SentMemoFragment.class);
        waitFor(() -> received.getAdapter().getItemCount() == 1 && sent.getAdapter().getItemCount() == 1);

        View in = row(received, 0), out = row(sent, 0);
        assertEquals(nickB, text(in.findViewById(R.id.txtNickname)));
        assertEquals("받은 쪽지", text(in.findViewById(R.id.txtMemo)));
        // imgNew is VISIBLE on the unread received memo and INVISIBLE on the sent one.
        assertEquals(View.VISIBLE, in.findViewById(R.id.imgNew).getVisibility());
        assertEquals(nickB, text(out.findViewById(R.id.txtNickname)));
        assertEquals("보낸 쪽지", text(out.findViewById(R.id.txtMemo)));
        assertEquals(View.INVISIBLE, out.findViewById(R.id.imgNew).getVisibility());

        MemoDetailActivity detail = openReceived(box, 1);
        assertEquals(nickB, text(detail.findViewById(R.id.txtNickname)));
        assertEquals("받은 쪽지", text(detail.findViewById(R.id.txtMemo)));
        // Opening the detail marks the memo read on the backend, seen as read_flag turning "Y" in
        // A's received list.
        waitFor(() -> list(R.string.memo_url, a, 1).getJSONObject(0).getString("read_flag").equals("Y"));

        // Cycling the box through pause, stop, restart and resume makes it reload. The wait needs
        // both the count and the adapter's read flag before the row is checked.
        box.pause().stop().restart().resume();
        waitFor(() -> received.getAdapter().getItemCount() == 1
                && ((MemoAdapter) received.getAdapter()).getItem(0).getReadFlag().equals("Y"));
        assertEquals(View.INVISIBLE, row(received, 0).findViewById(R.id.imgNew).getVisibility());

        // Delete buttons stay GONE until txtEdit switches on edit mode.
        assertEquals(View.GONE, row(sent, 0).findViewById(R.id.imgDelete).getVisibility());
        box.get().findViewById(R.id.txtEdit).performClick();
        for (RecyclerView tab : new RecyclerView[] {received, sent}) {
            // Rows are rebound after edit mode is on, so each tab's delete button must now be
            // VISIBLE.
            View delete = row(tab, 0).findViewById(R.id.imgDelete);
            assertEquals(View.VISIBLE, delete.getVisibility());
            delete.performClick();
        }
        waitFor(() -> received.getAdapter().getItemCount() == 0 && sent.getAdapter().getItemCount() == 0);
        // Deleting removes the memo from A's side only: both of A's lists are empty, while B still
        // has the memo B sent.
        assertEquals(0, list(R.string.memo_url, a, 1).length());
        assertEquals(0, list(R.string.memo_sent_url, a, 1).length());
        assertEquals(1, list(R.string.memo_sent_url, b, 1).length());
    }

    @Test
    public void memoDetailRepliesAndDeletesFromItsOwnSideOnly() throws Exception {
        members("답");
        sendMemo(b, uidOf(b, nickA), "커피 한잔 해요", "M");
        // The received memo's idx is kept to find B's sent copy once A deletes the memo.
        int idx = list(R.string.memo_url, a, 1).getJSONObject(0).getInt("idx");

        MemoDetailActivity detail = openReceived(Robolectric.buildActivity(MemoActivity.class).setup(), 1);
        // Reply opens a memo dialog addressed to the sender, B.
        detail.findViewById(R.id.btnReply).performClick();
        Dialog reply = ShadowDialog.getLatestDialog();
        assertEquals(nickB, text(reply.findViewById(R.id.txtNickname)));
        type(reply, "좋아요");
        waitFor(() -> !reply.isShowing());
        assertEquals(app.getString(R.string.msg_send_done), ShadowToast.getTextOfLatestToast());
        assertEquals("좋아요", list(R.string.memo_url, b, 1).getJSONObject(0).getString("memo"));
        // The reply flag "Y" reaches B as a reply alarm rather than a new-memo one.
        assertTrue(list(R.string.alarm_url, b, 1).getJSONObject(0).getString("msg").contains("답장"));

        detail.findViewById(R.id.btnDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_delete), text(confirm.findViewById(R.id.txtMsg)));
        confirm.findViewById(R.id.btnConfirmYes).performClick();
        waitFor(detail::isFinishing);
        // Confirming the delete finishes the detail with RES_DEL and a msg_done toast.
        assertEquals(MemoDetailActivity.RES_DEL, shadowOf(detail).getResultCode());
        assertEquals(app.getString(R.string.msg_done), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(R.string.memo_url, a, 1).length());
        // B's sent memo survives with the same idx, so the delete touched only A's side.
        assertEquals(idx, list(R.string.memo_sent_url, b, 1).getJSONObject(0).getInt("idx"));
    }

    @Test
    public void voiceMemoShowsAsVoiceAndOpensThePlayerOnItsUrl() throws Exception {
        members("음성");
        // The voice memo's text is a storage path under the firebase_storage_voice prefix, with
        // type "V". Playback is faked by the MediaInfo registered below.
        String voice = app.getString(R.string.firebase_storage_voice) + "/hello.mp4";
        sendMemo(b, uidOf(b, nickA), voice, "V");

        ActivityController<MemoActivity> box = Robolectric.buildActivity(MemoActivity.class).setup();
        RecyclerView received = memoList(box.get(), MemoReceivedFragment.class);
        waitFor(() -> received.getAdapter().getItemCount() == 1);
        View in = row(received, 0);
        // A received voice memo shows the msg_voice text and a visible btnVoice instead of its
        // path.
        assertEquals(app.getString(R.string.msg_voice), text(in.findViewById(R.id.txtMemo)));
        assertEquals(View.VISIBLE, in.findViewById(R.id.btnVoice).getVisibility());

        MemoDetailActivity detail = openReceived(box, 1);
        assertEquals(View.GONE, detail.findViewById(R.id.txtMemo).getVisibility());
        // MediaInfo(5000, 0) registers the source with a 5000 ms duration and no preparation
        // delay, so playback can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(5000, 0));
        detail.findViewById(R.id.btnVoice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Loading...", ShadowToast.getTextOfLatestToast());
        AudioPlayDialog player = (AudioPlayDialog) ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        assertEquals(voice, player.getAudioDataSource());
        // The progress view's tag carries the playback state; AUDIO_START means playback began.
        assertEquals(AudioPlayDialog.AUDIO_START, player.findViewById(R.id.progressVoice).getTag());

        // Closing stops the playback and frees the player; opening again plays anew.
        MediaPlayer playing = ReflectionHelpers.getField(player, "mediaPlayer");
        assertTrue(playing.isPlaying());
        player.findViewById(R.id.imgClose).performClick();
        // END is the state ShadowMediaPlayer reports after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        detail.findViewById(R.id.btnVoice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isShowing());
        // The same dialog shows again and its field now holds a player that is playing.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).isPlaying());
    }

    // ---- chat ---------------------------------------------------------------------------------

    /** A chat room that a asked for and b accepted, through the backend. */
    private int openRoom() throws Exception {
        // A requests a chat with B, and B reads the offer_idx from A's info as B sees it. B then
        // answers "Y", and the reply's chat_idx is the room number.
        call("POST", url(R.string.chat_request), JsonRequests.requestChat(a, uidOf(a, nickB)));
        String uidA = uidOf(b, nickA);
        String offer = call("GET", url(R.string.userInfo_url) + "/" + b + "/" + uidA, null)
                .getJSONObject("chat").getString("offer_idx");
        return call("POST", url(R.string.chat_response), JsonRequests.responseChat(b, uidA, offer, "Y")).getInt("chat_idx");
    }

    /** B says msg to A in the room; returns the message's idx. */
    private long say(int room, String msg) throws Exception {
        // Posts as B a message of content type "T" and returns the backend's chat_log_idx for it.
        return call("POST", url(R.string.chat_msg_send), JsonRequests.sendContents(b, String.valueOf(room), uidOf(b, nickA), "T", msg, "k"))
                .getLong("chat_log_idx");
    }

    /** The signed-in member's only room, opened from the chat room list once its messages load. */
    private ActivityController<ChatActivity> openChat() throws Exception {
        ChatRoomActivity rooms = Robolectric.buildActivity(ChatRoomActivity.class).setup().get();
        ListView list = rooms.findViewById(R.id.listChat);
        // Exactly one room must be listed, so this helper fits only a member with a single room.
        // performItemClick with a null view opens position 0.
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        return open(nextStarted(rooms));
    }

    /** The chat screen of the intent, once the member's info and the first messages load. */
    private ActivityController<ChatActivity> open(Intent intent) throws Exception {
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // Waiting for getMyInfo and a second of looper time lets the title and first message page
        // arrive before tests read them.
        waitFor(() -> app.getMyInfo() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return chat;
    }

    private static ChatListAdapter messages(ChatActivity chat) {
        return (ChatListAdapter) ((ListView) chat.findViewById(R.id.listView)).getAdapter();
    }

    private static View row(ChatActivity chat, int position) {
        ListView list = chat.findViewById(R.id.listView);
        // getView with no recycled view inflates a new row, independent of what the ListView has
        // laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edtInput)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
    }

    private static boolean sent(ChatActivity chat, int position, String type) {
        ChatListAdapter adapter = messages(chat);
        // True only once the item exists, has the given content type and its send flag is "Y".
        // Tests wait on this rather than on the count, because the row is added before the send
        // completes.
        return adapter.getCount() > position && adapter.getItem(position).getContentType().equals(type)
                && adapter.getItem(position).getSendFlag().equals("Y");
    }

    @Test
    public void chatRoomListShowsTheRoomOpensItAndDeletingLeavesIt() throws Exception {
        members("방");
        int room = openRoom();
        say(room, "안녕하세요");

        ChatRoomActivity rooms = Robolectric.buildActivity(ChatRoomActivity.class).setup().get();
        ListView list = rooms.findViewById(R.id.listChat);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(nickB, text(row.findViewById(R.id.txtUserNick)));
        assertEquals("안녕하세요", text(row.findViewById(R.id.txtComment)));
        // btnDelete is GONE outside edit mode.
        assertEquals(View.GONE, row.findViewById(R.id.btnDelete).getVisibility());

        list.performItemClick(row, 0, 0);
        Intent open = nextStarted(rooms);
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        // The started intent carries the room as a MessageItem whose idx is the room number as
        // text.
        assertEquals(String.valueOf(room), ((MessageItem) open.getSerializableExtra(ChatActivity.KEY_ROOM)).getIdx());

        rooms.findViewById(R.id.txtEdit).performClick();
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnDelete).getVisibility());
        row.findViewById(R.id.btnDelete).performClick();
        // Deleting leaves the room for A only: A's list is empty, B's still holds it.
        waitFor(() -> rooms.findViewById(R.id.txtEmpty).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, list(R.string.chat_list_url, a, 1).length());
        assertEquals(1, list(R.string.chat_list_url, b, 1).length());
    }

    @Test
    public void chatRoomListAppendsItsNextPage() throws Exception {
        String myNick = unique("인기");
        String me = signIn(newMember(myNick, "M"));
        // Twenty-one others each request a chat and the signed-in member accepts each, giving 21
        // rooms, one more than the first page of 20.
        for (int i = 0; i < 21; i++) {
            String nick = unique("신청");
            String other = newMember(nick, "F");
            call("POST", url(R.string.chat_request), JsonRequests.requestChat(other, uidOf(other, myNick)));
            String uid = uidOf(me, nick);
            String offer = call("GET", url(R.string.userInfo_url) + "/" + me + "/" + uid, null).getJSONObject("chat").getString("offer_idx");
            call("POST", url(R.string.chat_response), JsonRequests.responseChat(me, uid, offer, "Y"));
        }
        ChatRoomActivity rooms = Robolectric.buildActivity(ChatRoomActivity.class).setup().get();
        ListView list = rooms.findViewById(R.id.listChat);
        waitFor(() -> list.getAdapter().getCount() == 20);

        scrollToEnd(list);
        // Scrolling to the end must append exactly the one room of the next page.
        waitFor(() -> list.getAdapter().getCount() == 21);
    }

    @Test
    public void chatShowsThePartnersMessagesAndSendsText() throws Exception {
        members("말");
        int room = openRoom();
        say(room, "안녕하세요");

        ChatActivity chat = openChat().get();
        // The title is B's nickname followed directly by "(".
        assertTrue(text(chat.findViewById(R.id.txtTitle)).startsWith(nickB + "("));
        waitFor(() -> messages(chat).getCount() == 1);
        assertEquals("안녕하세요", text(row(chat, 0).findViewById(R.id.txtComment)));
        // The read flag at index 1 of B's list for the room must turn "Y" once A's screen has
        // loaded the message.
        waitFor(() -> list(R.string.chat_msg_list, b, room).getJSONObject(1).getString("read_flag").equals("Y"));

        send(chat, "반가워요");
        waitFor(() -> sent(chat, 1, "T"));
        View mine = row(chat, 1);
        assertEquals("반가워요", text(mine.findViewById(R.id.txtComment)));
        // imgSend is GONE once the send has finished.
        assertEquals(View.GONE, mine.findViewById(R.id.imgSend).getVisibility());
        JSONArray got = list(R.string.chat_msg_list, b, room);
        JSONObject last = got.getJSONObject(got.length() - 1);
        assertEquals("반가워요", last.getString("msg"));
        // The sender field is only checked to be non-zero.
        assertNotEquals("0", last.getString("sender"));
    }

    @Test
    public void aLinkOfAPageWithOpenGraphTagsGetsAPreviewRow() throws Exception {
        members("링크");
        int room = openRoom();
        // The page carries og:title, og:description and og:image tags, with the image pointing at
        // a photo uploaded through uploadPhoto so the preview can load it.
        String page = "<html prefix=\"og: http://ogp.me/ns#\"><head><title>x</title>"
                + "<meta property=\"og:title\" content=\"벚꽃 개화 소식\">"
                + "<meta property=\"og:description\" content=\"올해는 일주일 빨리 핀다\">"
                + "<meta property=\"og:image\" content=\"" + uploadPhoto(0xffcc3366) + "\">"
                + "</head><body>본문</body></html>";
        // Port 0 lets the system pick a free port on the loopback address; the link below reads
        // the chosen port back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/news", exchange -> {
            // Each request gets the page as UTF-8 with its exact byte length, then the exchange is
            // closed.
            byte[] body = page.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/news";
            ChatActivity chat = openChat().get();
            send(chat, link);
            // Sending a link gives two rows: the sent message of type "U" at position 0 and a
            // preview of type "O" at position 1.
            waitFor(() -> sent(chat, 0, "U") && messages(chat).getCount() == 2);
            ChatMessage preview = messages(chat).getItem(1);
            assertEquals("O", preview.getContentType());
            assertEquals(link, preview.getContent());
            View row = row(chat, 1);
            assertEquals("벚꽃 개화 소식", text(row.findViewById(R.id.txtTitle)));
            assertEquals("올해는 일주일 빨리 핀다", text(row.findViewById(R.id.txtDesc)));
            JSONArray got = list(R.string.chat_msg_list, b, room);
            assertEquals(link, got.getJSONObject(got.length() - 1).getString("msg"));
            // On the backend, the last entry is the link itself with msg_flag "U".
            assertEquals("U", got.getJSONObject(got.length() - 1).getString("msg_flag"));

            // The link opens in the web screen, whose page script may call the app's bridge.
            row.findViewById(R.id.imgPic).performClick();
            Intent web = nextStarted(chat);
            assertEquals(link, web.getStringExtra(WebActivity.KEY_URL));
            WebActivity browser = Robolectric.buildActivity(WebActivity.class, web).setup().get();
            WebActivity.JsBridge bridge = (WebActivity.JsBridge) shadowOf((WebView) browser.findViewById(R.id.webview))
                    .getJavascriptInterface("android");
            // Each bridge call runs on its own thread, as WebView runs interface calls from page
            // script. The thread is joined before the main looper is idled to show the toast it
            // posts.
            Thread script = new Thread(() -> bridge.copyToClipboard("복사할 글"));
            script.start();
            script.join();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.msg_clipboard_done), ShadowToast.getTextOfLatestToast());
            script = new Thread(() -> bridge.showToast("안녕"));
            script.start();
            script.join();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("안녕", ShadowToast.getTextOfLatestToast());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    /** Stands in for the device's media store: answers the gallery pick with the file's path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so a test can set the file path before Robolectric creates the provider. Every
         * query answers one row with this path in the DATA column.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static File image(String path, String format) throws Exception {
        File file = new File(path);
        // Writes an all-black 40x30 RGB image in the given ImageIO format.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, file);
        return file;
    }

    /** Taps an AttachDialog button and returns the screen it starts. */
    private static ShadowActivity.IntentForResult attach(ChatActivity chat, int button, int requestCode) {
        chat.findViewById(R.id.btnAttach).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        // The request code shows which screen the attach button started, and is checked before a
        // result is fed back.
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private static byte[] download(String url) throws Exception {
        return new URL(url).openStream().readAllBytes();
    }

    @Test
    public void galleryPhotoMapAndCameraAreUploadedAndSentButACancelledCameraSendsNothing() throws Exception {
        members("첨부");
        int room = openRoom();
        ChatActivity chat = openChat().get();
        // Uploaded chat files must sit under the chat storage prefix followed by the room number
        // and "/".
        String storage = app.getString(R.string.firebase_storage_chat) + "/" + room + "/";

        File photo = image(app.getCacheDir() + "/gallery.jpg", "jpg");
        Gallery.path = photo.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(chat).receiveResult(attach(chat, R.id.btnPhoto, 101).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitFor(() -> sent(chat, 0, "P"));
        String photoUrl = messages(chat).getItem(0).getContent();
        assertTrue(photoUrl.startsWith(storage));
        // The downloaded bytes must equal the file's bytes, so the photo was uploaded unchanged.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), download(photoUrl));

        // The map snapshot is written to the file whose path the map result then passes as
        // map_bmp.
        File snapshot = image(app.getElanCacheDir() + "myLocation", "png");
        Intent picked = new Intent().putExtra("latitude", 37.5665).putExtra("longitude", 126.978)
                .putExtra("map_bmp", snapshot.getAbsolutePath());
        shadowOf(chat).receiveResult(attach(chat, R.id.btnMap, 103).intent, Activity.RESULT_OK, picked);
        waitFor(() -> sent(chat, 1, "M"));
        // A map message's content is JSON with the latitude, the longitude and the uploaded
        // snapshot's url.
        JSONObject map = new JSONObject(messages(chat).getItem(1).getContent());
        assertEquals(37.5665, map.getDouble("latitude"), 1e-9);
        assertEquals(126.978, map.getDouble("longitude"), 1e-9);
        assertTrue(map.getString("url").startsWith(storage));
        assertArrayEquals(Files.readAllBytes(snapshot.toPath()), download(map.getString("url")));

        JSONArray got = list(R.string.chat_msg_list, b, room);
        // On the backend, the photo is the second-to-last entry and the map the last.
        assertEquals("P", got.getJSONObject(got.length() - 2).getString("msg_flag"));
        assertEquals(photoUrl, got.getJSONObject(got.length() - 2).getString("msg"));
        assertEquals("M", got.getJSONObject(got.length() - 1).getString("msg_flag"));

        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera";
        cameraApp.activityInfo.name = "camera.Capture";
        // A resolvable ACTION_IMAGE_CAPTURE activity lets the camera button start the capture for
        // result.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        Intent capture = attach(chat, R.id.btnCamera, 100).intent;
        // The camera helper prepares a 40x30 picture with normal orientation for that intent; the
        // result itself carries null data.
        camera(capture, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), ExifInterface.ORIENTATION_NORMAL);
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        waitFor(() -> sent(chat, 2, "P"));
        int stored = list(R.string.chat_msg_list, b, room).length();
        // A cancelled camera result must add nothing: after a pause, the screen still has three
        // messages and the backend count is unchanged.
        shadowOf(chat).receiveResult(attach(chat, R.id.btnCamera, 100).intent, Activity.RESULT_CANCELED, null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, messages(chat).getCount());
        assertEquals(stored, list(R.string.chat_msg_list, b, room).length());
    }

    @Test
    public void voiceAttachAsksForPermissionThenRecordsAndSendsAndAFailedUploadSaysSo() throws Exception {
        members("녹음");
        int room = openRoom();
        ChatActivity chat = openChat().get();

        chat.findViewById(R.id.btnAttach).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnVoice).performClick();
        // With permissions missing, btnVoice shows a toast and requests both permissions in this
        // order.
        assertEquals(app.getString(R.string.msg_voice_permission), ShadowToast.getTextOfLatestToast());
        String[] asked = shadowOf(chat).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        shadowOf(app).grantPermissions(asked);
        // The grant is delivered by calling onRequestPermissionsResult directly with code 1001,
        // after which the screen starts the recorder with request code 102.
        chat.onRequestPermissionsResult(1001, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult recorder = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(102, recorder.requestCode);
        shadowOf(chat).receiveResult(recorder.intent, Activity.RESULT_OK, record(recorder.intent));
        waitFor(() -> sent(chat, 0, "V"));
        JSONArray got = list(R.string.chat_msg_list, b, room);
        assertEquals("V", got.getJSONObject(got.length() - 1).getString("msg_flag"));

        // Offline, a picture's upload fails: the progress closes and an error shows.
        File photo = image(app.getCacheDir() + "/offline.jpg", "jpg");
        Gallery.path = photo.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Going offline after the provider is set up makes only the upload fail. The failed
        // picture leaves the count at one.
        offline();
        shadowOf(chat).receiveResult(attach(chat, R.id.btnPhoto, 101).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertUploadFailed();
        assertEquals(1, messages(chat).getCount());
    }

    /** Plays FCM: hands the service the data message of that type that the server pushes to A. */
    private void push(String type, int room, long idx, String msg) throws Exception {
        // The sender fields come from entry 0 of A's room list, which holds B as A's partner.
        JSONObject partner = list(R.string.chat_list_url, a, 1).getJSONObject(0);
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("chat_idx", String.valueOf(room));
        data.put("chat_log_idx", String.valueOf(idx));
        data.put("sender", partner.getString("fuidx"));
        data.put("nickname", partner.getString("nickname"));
        data.put("age", partner.getString("age"));
        data.put("photo", partner.getString("photo"));
        data.put("msg_flag", "T");
        data.put("msg", msg);
        data.put("date", "2026-12-16 12:00:00");
        // onMessageReceived is called on a new service instance; idling then runs whatever it
        // posted to the main thread.
        Robolectric.setupService(FirebaseInstanceIDService.class)
                .onMessageReceived(new RemoteMessage.Builder("elan@fcm.googleapis.com").setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushedMessagesReachTheOpenRoomOrANotificationThatOpensIt() throws Exception {
        members("푸시");
        int room = openRoom();
        ActivityController<ChatActivity> screen = openChat();
        ChatActivity chat = screen.get();

        // B's message is stored first and its idx goes into the push. The open room shows it as
        // one left-aligned row.
        push("MSG_RECV", room, say(room, "지금 뭐해요?"), "지금 뭐해요?");
        assertEquals(1, messages(chat).getCount());
        assertEquals(ChatMessage.ALIGN_Left, messages(chat).getItem(0).getAlignType());
        assertEquals("지금 뭐해요?", text(row(chat, 0).findViewById(R.id.txtComment)));
        waitFor(() -> list(R.string.chat_msg_list, b, room).getJSONObject(1).getString("read_flag").equals("Y"));

        send(chat, "영화 봐요");
        waitFor(() -> sent(chat, 1, "T"));
        // A's own message stays MSG_UNREAD until B marks it read on the backend and a MSG_READ
        // push reaches the open screen. Entry 2 of B's list holds A's message.
        assertEquals(ChatMessage.MSG_UNREAD, messages(chat).getItem(1).getReadFlag());
        JSONArray read = new JSONArray().put(list(R.string.chat_msg_list, b, room).getJSONObject(2).getLong("chat_log_idx"));
        call("POST", url(R.string.chat_msg_read), JsonRequests.readChatMessage(b, room, read));
        push("MSG_READ", room, 0, "");
        assertEquals(ChatMessage.MSG_READ, messages(chat).getItem(1).getReadFlag());

        // With the chat screen destroyed, the next message becomes a notification whose id is the
        // room number.
        screen.pause().stop().destroy();
        push("MSG_RECV", room, say(room, "자요?"), "자요?");
        ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notices.size());
        Intent tap = shadowOf(notices.getNotification(room).contentIntent).getSavedIntent();
        // The notification's intent carries KEY_BACK_STACK as "1".
        assertEquals("1", tap.getStringExtra(ChatActivity.KEY_BACK_STACK));
        ChatActivity reopened = open(tap).get();
        // Reopening from that intent loads all three messages, the newest last.
        waitFor(() -> messages(reopened).getCount() == 3);
        assertEquals("자요?", messages(reopened).getItem(2).getContent());

        call("POST", url(R.string.chat_out), JsonRequests.chatOut(b, String.valueOf(room)));
        // After B leaves on the backend, a MSG_OUT push adds a row at position 3 whose txtNotice
        // holds the pushed text.
        push("MSG_OUT", room, Integer.MAX_VALUE, nickB + "님이 대화방을 나갔습니다.");
        assertEquals(4, messages(reopened).getCount());
        assertEquals(nickB + "님이 대화방을 나갔습니다.", text(row(reopened, 3).findViewById(R.id.txtNotice)));
    }

    @Test
    public void exitLeavesTheRoomAndThePartnerIsToldWhenOpeningIt() throws Exception {
        members("퇴장");
        int room = openRoom();

        ChatActivity chat = openChat().get();
        chat.findViewById(R.id.btnExit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_room_out), text(confirm.findViewById(R.id.txtMsg)));
        confirm.findViewById(R.id.btnConfirmYes).performClick();
        // Confirming the exit finishes the screen and removes the room from A's list.
        waitFor(chat::isFinishing);
        assertEquals(0, list(R.string.chat_list_url, a, 1).length());

        // Signing in as B makes the next screens act as B.
        signIn(b);
        ChatActivity partner = openChat().get();
        // The backend now answers B's message list with rsCode 76604. The screen must show that
        // reply's message in a dialog.
        JSONObject closed = call("GET", url(R.string.chat_msg_list) + "/" + b + "/" + room, null);
        assertEquals("76604", closed.getString("rsCode"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && closed.getString("message").equals(text(ShadowDialog.getLatestDialog().findViewById(R.id.txtMsg))));
        // Its OK button finishes B's chat screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(partner.isFinishing());
    }
}

/*
 * Shows the user's chat rooms as a paged list fetched from the server, refreshed from the first
 * page on start, on swipe-to-refresh and after a room is left. Requests go out through HttpClient.
 * Their JSON replies come back through onJsonResult_HTTP, which posts them to ChatRoomHandler so
 * that handleResponse parses them and updates ChatAdapter. Scrolling to the end of the list asks
 * for the next page until nextPage equals lastPage. An edit toggle switches the adapter into a
 * mode whose delete callback leaves a room.
 */
package net.melnetor.elan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatRoomActivity extends Activity implements HttpCallback,
    View.OnClickListener, AdapterView.OnItemClickListener,EditDeleteListener {

  private ElanApplication app = null;
  private HttpClient httpRequester = null;
  private FirebaseAnalytics analytics = null;
  private String appToken = "";

  private ImageButton backButton = null;
  private TextView editButton = null;
  private SwipeRefreshLayout swipeRefresh = null;
  private ChatAdapter chatAdapter = null;
  private ListView listView = null;
  private TextView emptyText = null;

  /**
   * Written by onScroll and read by onScrollStateChanged, so a page load is decided only once
   * scrolling stops at the end of the list.
   */
  private boolean atBottom = false;
  /**
   * Page numbers are kept as the server's strings. Both start at "1", so the equality check in
   * onScrollStateChanged blocks scroll-triggered loads until a first reply sets them.
   */
  private String nextPage = "1";
  private String lastPage = "1";

  private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
    @Override
    public void onRefresh() {
      loadChatList("1");
    }
  };

  private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
      // True when the last row is on screen. For example, first=5, visible=10 and total=15 gives
      // 15 >= 15. An empty list never counts as the bottom.
      atBottom = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      // onScroll fires many times per gesture. Checking only on the idle state sends at most one
      // request each time the list comes to rest at the bottom.
      if (scrollState == SCROLL_STATE_IDLE && atBottom) {
        if (!nextPage.equals(lastPage)) {
          loadChatList(nextPage);
        }
      }
    }
  };

  /**
   * Created with the activity, so it is bound to the main thread's Looper, and handleResponse runs
   * there.
   */
  private final ChatRoomHandler handler = new ChatRoomHandler(this);

  private void handleResponse(Message msg) {
    try {
      switch (msg.what) {
        // chat list loaded
        case ApiUrls.REQUEST_CODE_CHAT_LIST:
          // The loading indicator and refresh spinner are cleared whatever rsCode says, so a
          // failed reply still ends the loading state.
          app.loadingDismiss();
          swipeRefresh.setRefreshing(false);

          String data = msg.getData().getString("data");
          JSONObject jsonObject = new JSONObject(data);
          if (jsonObject.getString("rsCode").equals("0")) {
            JSONArray aLists = jsonObject.getJSONArray("aLists");
            // This check runs before the new rows are added. On page 1 the adapter was just
            // cleared, so an empty reply shows the empty text. On a later page with no rows, the
            // rows already shown keep the list visible.
            if (aLists.length() > 0 || chatAdapter.getCount() > 0) {
              listView.setVisibility(View.VISIBLE);
              emptyText.setVisibility(View.GONE);
            } else {
              listView.setVisibility(View.GONE);
              emptyText.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < aLists.length(); i++) {
              JSONObject item = aLists.getJSONObject(i);

              String idx = item.getString("idx");
              String uid = item.getString("fuidx");
              String nickname = item.getString("nickname");
              String age = item.getString("age");
              String gender = item.getString("sex");
              String profileUrl = item.getString("photo");
              String date = item.getString("date");
              String comment = item.getString("msg");
              String msg_flag = item.getString("msg_flag");
              String unread_cnt = item.getString("unread_cnt");

              MessageItem room = new MessageItem();
              room.setIdx(idx);
              room.setUid(uid);
              room.setNickname(nickname);
              room.setAge(age);
              room.setGender(gender);
              room.setProfileUrl(profileUrl);
              room.setDate(date);
              room.setComment(comment);
              room.setMsgFlag(msg_flag);
              room.setUnRead(unread_cnt);

              chatAdapter.add(room);
            }
            // One notification after the whole batch, so the list redraws once per page rather
            // than once per row.
            chatAdapter.notifyDataSetChanged();
            // The server's lastPage is one past the last page, so nextPage reaches it once every
            // page has been loaded.
            nextPage = jsonObject.getString("nextPage");
            lastPage = jsonObject.getString("lastPage");
          }
          break;

        // left a chat room
        case ApiUrls.REQUEST_CODE_CHAT_OUT:
          String strData = msg.getData().getString("data");
          jsonObject = new JSONObject(strData);
          String strCode = jsonObject.getString("rsCode");
          if(strCode.equals("0")) {
            // Reloading page 1 clears the adapter and fetches it again, so the room that was left
            // drops out of the list.
            loadChatList("1");
          }
          break;
      }

    } catch ( Exception exc ) {
      exc.printStackTrace();
    }
  }

  @Override
  public void editClickDelete(String chatIdx,String otherIdx) {
    // Only the chat index is sent to the server; otherIdx is not used here.
    deleteChat(chatIdx);
  }

  protected void deleteChat(String chatIdx) {
    String url = String.format("%s%s", ApiUrls.getHost(this), getString(R.string.chat_out));
    String param = JsonRequests.chatOut(appToken,chatIdx);
    httpRequester.sendRequest(url, param, ApiUrls.REQUEST_CODE_CHAT_OUT);
  }

  protected void loadChatList(String page) {
    try {
      // Page 1 replaces the list, while any other page appends to it. Refresh, onStart and a
      // successful leave all go through here with "1".
      if(page.equals("1"))
        chatAdapter.clear();

      // The path has the form host + chat_list_url + "/" + token + "/" + page, sent as a GET with
      // an empty body.
      String url = String.format("%s%s/%s/%s", ApiUrls.getHost(this), getString(R.string.chat_list_url), appToken, page);
      httpRequester.sendGetRequest(url, "", ApiUrls.REQUEST_CODE_CHAT_LIST);
      // Shown after the request is queued and dismissed by handleResponse when the chat-list reply
      // arrives.
      app.loadingTask(this);
    } catch ( Exception exc ) {
      exc.printStackTrace();
    }
  }

  @Override
  public void onClick(View view) {
    switch ( view.getId() ) {
      case R.id.btnBack:
        finish();
        break;

      case R.id.txtEdit:
        // The tag holds 0 for normal mode and 1 for edit mode. onCreate stores it as an Integer,
        // so the cast unboxes it, and each click flips it along with the label and the adapter's
        // edit flag.
        int tag = ((int)editButton.getTag());
        if( tag == 0)
        {
          String label = getString(R.string.menu_close);
          editButton.setTag(1);
          editButton.setText(label);
          chatAdapter.setEdit(true);
          chatAdapter.notifyDataSetChanged();
        }
        else
        {
          String label = getString(R.string.menu_edit);
          editButton.setTag(0);
          editButton.setText(label);
          chatAdapter.setEdit(false);
          chatAdapter.notifyDataSetChanged();
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_chatroom);

    app = ElanApplication.getInstance();
    appToken = app.getAppToken();

    httpRequester = new HttpClient(this);
    httpRequester.setOnHttpCallback(this);

    analytics = FirebaseAnalytics.getInstance(this);
    analytics.setCurrentScreen(this, "채팅방 리스트", null/* class override */);

    backButton = (ImageButton) findViewById(R.id.btnBack);
    backButton.setOnClickListener(this);

    editButton = (TextView) findViewById(R.id.txtEdit);
    editButton.setOnClickListener(this);
    editButton.setTag(Integer.valueOf(0));

    swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
    swipeRefresh.setOnRefreshListener(refreshListener);
    swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

    chatAdapter = new ChatAdapter(this, R.layout.view_chat);
    chatAdapter.setEditListener(this);
    listView = (ListView) findViewById(R.id.listChat);
    listView.setAdapter(chatAdapter);
    listView.setOnScrollListener(scrollListener);
    listView.setOnItemClickListener(this);

    emptyText = (TextView) findViewById(R.id.txtEmpty);
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
    // The tapped MessageItem is passed whole as an extra, so ChatActivity opens that room without
    // another lookup.
    MessageItem item = chatAdapter.getItem(position);

    Intent roomView = new Intent(ChatRoomActivity.this, ChatActivity.class);
    roomView.putExtra(ChatActivity.KEY_ROOM, item);
    startActivity(roomView);
  }

  @Override
  public void onJsonResult_HTTP(String data, int mode) {
    // The raw reply and its request code are packed into a Message, so parsing and view updates
    // happen on the handler's thread rather than in this callback.
    Message msg = handler.obtainMessage();
    msg.what = mode;
    Bundle bundle = new Bundle();
    bundle.putString("data", data);
    msg.setData(bundle);
    handler.sendMessage(msg);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs each time the screen becomes visible again, such as on return from ChatActivity, so the
    // list always restarts from page 1.
    loadChatList("1");
  }

  /**
   * Static, and holds the activity only weakly, so queued messages do not keep a finished activity
   * alive. Messages that arrive after it is collected are dropped.
   */
  private static class ChatRoomHandler extends Handler {
    private final WeakReference<ChatRoomActivity> activityRef;

    public ChatRoomHandler(ChatRoomActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      ChatRoomActivity activity = activityRef.get();
      if (activity != null) {
        activity.handleResponse(msg);
      }
    }
  }
}

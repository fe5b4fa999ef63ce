/*
 * Shows the alarm list fetched with the app token, with paging, pull-to-refresh, an edit mode for
 * deletion and tap-through navigation. Each request goes through HttpClient with a request code;
 * the callback packs the raw JSON into a Message so that AlarmHandler runs handleResponse, which
 * switches on that code. loadAlarms empties the adapter for page 1 and otherwise appends, and the
 * scroll listener asks for nextPage when the list rests at its end, until nextPage equals
 * lastPage. A successful delete reloads page 1, a read mark is sent with code 0, and tapping an
 * alarm opens a screen chosen by its nextGo value.
 */
package net.melnetor.elan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmActivity extends Activity implements HttpCallback, View.OnClickListener,
							EditDeleteListener, RecycleClickCallback
{
    private ElanApplication app = null;
    private HttpClient http = null;
    private FirebaseAnalytics analytics = null;

    private String appToken = "";
    private ImageButton backButton = null;
    private TextView editButton = null;
    private AlarmAdapter adapter = null;
    private TextView emptyView = null;
    private SwipeRefreshLayout refreshLayout = null;
    private RecyclerView recyclerView = null;
    private LinearLayoutManager layoutManager = null;
    /**
     * Set by onScrolled while the last item is on screen, and read when scrolling stops to decide
     * whether to fetch another page.
     */
    private boolean nearEnd = false;
    /**
     * Paging strings taken from the last list reply; while they are equal, no further page is
     * requested, so before the first reply the scroll listener loads nothing.
     */
    private String nextPage = "1", lastPage = "1";

    /**
     * The handler is static and holds the activity only weakly, so queued replies do not keep it
     * alive; replies that arrive after it has been collected are dropped.
     */
    private final AlarmHandler handler = new AlarmHandler(this);

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
	@Override
	public void onRefresh()
	{
	    // Pull-to-refresh restarts from page 1, which also empties the adapter before the request.
	    loadAlarms("1");
	}
    };
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState)
	{
	    // A fetch happens only when scrolling comes to rest with the end in view, so it runs once
	    // per stop instead of on every onScrolled call.
	    if (newState == RecyclerView.SCROLL_STATE_IDLE && nearEnd)
	    {
		if (nextPage.equals(lastPage))
		{
		    // no more data available
		}
		else
		{
		    loadAlarms(nextPage);
		}
	    }
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy)
	{
	    int visibleItemCount = layoutManager.getChildCount();
	    int totalItemCount = layoutManager.getItemCount();
	    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

	    // Example: first visible 15 plus 5 visible gives 20, which is at least the 20 items, so
	    // the end is on screen; an empty list never counts.
	    nearEnd = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
	}
    };

    private static class AlarmHandler extends Handler
    {
	private final WeakReference<AlarmActivity> activity;

	public AlarmHandler(AlarmActivity activity)
	{
	    this.activity = new WeakReference<>(activity);
	}

	@Override
	public void handleMessage(Message msg)
	{
	    AlarmActivity act = activity.get();
	    if (act != null)
	    {
		act.handleResponse(msg);
	    }
	}
    }

    private void handleResponse(Message msg)
    {
	String resultStr = "";

	switch (msg.what)
	{
	// Code 0 is the reply to readAlarm; its body is read into a string and nothing else is done
	// with it.
	case 0:
	    resultStr = msg.getData().getString("data");
	    break;
	case ApiUrls.REQUEST_CODE_ALARM_LIST:
	    // The loading indicator and the refresh spinner are stopped before parsing, so they go
	    // away even when the JSON cannot be parsed.
	    app.loadingDismiss();
	    refreshLayout.setRefreshing(false);

	    resultStr = msg.getData().getString("data");
	    try
	    {
		JSONObject objs = new JSONObject(resultStr);
		String rsCode = objs.getString("rsCode");
		// Paging values are stored before rsCode is checked, so they change even on a non-zero
		// result; a missing key throws into the catch and leaves the old values.
		nextPage = objs.getString("nextPage");
		lastPage = objs.getString("lastPage");

		if (rsCode.equals("0"))
		{
		    JSONArray arr = objs.getJSONArray("aLists");
		    // Alarms of earlier pages keep the list shown when a later page is empty.
		    if (arr.length() > 0 || adapter.getItemCount() > 0)
		    {
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		    }
		    else
		    {
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		    }

		    // Each alarm is appended; page 1 was already cleared in loadAlarms, so later pages add
		    // to the earlier ones. A missing key throws into the catch, skipping the remaining
		    // items and the notify.
		    for (int i = 0; i < arr.length(); i++)
		    {
			JSONObject alarm = arr.getJSONObject(i);
			String idx = alarm.getString("idx");
			String fuidx = alarm.getString("fuidx");
			String msgs = alarm.getString("msg");
			String date = alarm.getString("date");
			String nextGo = alarm.getString("nextGo");
			String type = alarm.getString("type");
			String read = alarm.getString("read_flag");

			AlarmItem item = new AlarmItem();
			item.setIdx(idx);
			item.setFuidx(fuidx);
			item.setMsg(msgs);
			item.setDate(date);
			item.setNextGo(nextGo);
			item.setType(type);
			item.setReadFlag(read);

			// For chat-room alarms only, chat_idx, nickname and age are also read and wrapped in a
			// MessageItem, which recycleClickView later passes to the chat screen.
			if (nextGo.equals(ScreenNames.SCREEN_CHAT_ROOM))
			{
			    String chatIdx = alarm.getString("chat_idx");
			    String nickname = alarm.getString("nickname");
			    String age = alarm.getString("age");
			    MessageItem room = new MessageItem();
			    room.setIdx(chatIdx);
			    room.setUid(fuidx);
			    room.setNickname(nickname);
			    room.setAge(age);

			    item.setRoom(room);
			}

			adapter.add(item);
		    }

		    // Clearing the recycled view pool together with a full notify makes every row bind
		    // again on fresh views.
		    recyclerView.getRecycledViewPool().clear();
		    adapter.notifyDataSetChanged();
		}
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }
	    break;
	case ApiUrls.REQUEST_CODE_ALARM_DEL:
	    resultStr = msg.getData().getString("data");
	    try
	    {
		String rsCode = (new JSONObject(resultStr)).getString("rsCode");
		if (rsCode.equals("0"))
		{
		    // After a successful delete the whole list is reloaded from page 1, which clears the
		    // adapter first, instead of one row being removed locally.
		    loadAlarms("1");
		}
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }
	    break;
	}
    }

    @Override
    public void onJsonResult_HTTP(String result_string, int flag)
    {
	// flag is the request code given to sendRequest or sendGetRequest; handing the reply to the
	// handler keeps parsing and view changes on the handler's thread.
	Message msg = handler.obtainMessage();
	msg.what = flag;
	Bundle data = new Bundle();
	data.putString("data", result_string);
	msg.setData(data);
	handler.sendMessage(msg);
    }

    @Override
    public void editClickDelete(String idx, String uid)
    {
	// Only the alarm index is used; uid is ignored.
	deleteAlarm(idx);
    }

    protected void deleteAlarm(String alarmIdx)
    {
	try
	{
	    String host = ApiUrls.getHost(this);
	    // The delete is posted as a JSON body from JsonRequests to the host plus the delete path,
	    // and its reply comes back under REQUEST_CODE_ALARM_DEL.
	    String url = String.format("%s%s", host, getString(R.string.alarm_del_url));
	    String api = JsonRequests.delAlarm(appToken, alarmIdx);

	    http.sendRequest(url, api, ApiUrls.REQUEST_CODE_ALARM_DEL);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    protected void loadAlarms(String page)
    {
	try
	{
	    // Page 1 means a fresh list, so existing items are dropped before the request is sent;
	    // other pages append to what is shown.
	    if (page.equals("1"))
	    {
		adapter.clear();
	    }

	    String host = ApiUrls.getHost(this);
	    // Example: page "3" gives host + alarm path + "/" + token + "/3".
	    String url = String.format("%s%s/%s/%s", host, getString(R.string.alarm_url), appToken, page);
	    String api = "";

	    http.sendGetRequest(url, api, ApiUrls.REQUEST_CODE_ALARM_LIST);
	    // This loading indicator is dismissed when the list reply reaches handleResponse.
	    app.loadingTask(this);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    protected void readAlarm(String alarmIdx)
    {
	try
	{
	    String host = ApiUrls.getHost(this);
	    String url = String.format("%s%s", host, getString(R.string.alarm_read_url));
	    String api = JsonRequests.readAlarm(appToken, alarmIdx);

	    // Sent with code 0, which lands in the first case of handleResponse.
	    http.sendRequest(url, api, 0);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    @Override
    public void onClick(View view)
    {
	int id = view.getId();
	switch (id)
	{
	case R.id.btnBack:
	    this.finish();
	    break;
	case R.id.txtEdit:
	    // The tag holds edit mode as an Integer, 0 for off and 1 for on, starting at 0 from
	    // onCreate; each click flips both the tag and the label.
	    int edit = (Integer) editButton.getTag();
	    String title = "";
	    if (edit == 0)
	    {
		edit = 1;
		title = getString(R.string.menu_close);
	    }
	    else
	    {
		edit = 0;
		title = getString(R.string.menu_edit);
	    }
	    editButton.setTag(edit);
	    editButton.setText(title);
	    // The adapter gets the new mode and a full redraw so every row renders for it.
	    adapter.setEdit(edit != 0);
	    adapter.notifyDataSetChanged();
	    break;
	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_alarm);

	app = ElanApplication.getInstance();
	appToken = app.getAppToken();

	http = new HttpClient(this);
	http.setOnHttpCallback(this);

	analytics = FirebaseAnalytics.getInstance(this);
	{
	    analytics.setCurrentScreen(this, "알림", null);
	}

	backButton = (ImageButton) findViewById(R.id.btnBack);
	backButton.setOnClickListener(this);

	editButton = (TextView) findViewById(R.id.txtEdit);
	editButton.setOnClickListener(this);
	// The starting tag 0 is needed because onClick unboxes the tag as an Integer.
	editButton.setTag(0);

	refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
	refreshLayout.setOnRefreshListener(refreshListener);
	refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

	adapter = new AlarmAdapter(this);
	adapter.setHasStableIds(true);
	adapter.setEditListener(this);
	adapter.setRecycleViewListener(this);

	layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
	recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
	recyclerView.setLayoutManager(layoutManager);
	recyclerView.setAdapter(adapter);
	recyclerView.addOnScrollListener(scrollListener);

	emptyView = (TextView) findViewById(R.id.txtEmpty);
	emptyView.setVisibility(View.GONE);
    }

    @Override
    protected void onStart()
    {
	super.onStart();

	// Loading in onStart refreshes the list each time the screen becomes visible again, for
	// example after returning from an opened alarm.
	loadAlarms("1");
    }

    @Override
    public void recycleClickView(int pos)
    {
	try
	{
	    AlarmItem item = adapter.getItem(pos);

	    // The read mark is sent before navigation, and its reply is not waited for.
	    readAlarm(item.getIdx());

	    String screen = item.getNextGo();
	    String uid = item.getFuidx();
	    Intent intent = null;

	    // nextGo picks the target: profile passes the uid, chat list and new people open with no
	    // extras, and chat room passes the stored room or a MessageItem holding only the uid with
	    // empty nickname and age.
	    if (screen.equals(ScreenNames.SCREEN_PROFILE))
	    {
		intent = new Intent(this, ProfileActivity.class);
		intent.putExtra(ProfileActivity.KEY_UID, uid);
	    }
	    else if (screen.equals(ScreenNames.SCREEN_CHAT_LIST))
	    {
		intent = new Intent(this, ChatRoomActivity.class);
	    }
	    else if (screen.equals(ScreenNames.SCREEN_CHAT_ROOM))
	    {
		Member room = item.getRoom();
		if (room == null)
		{
		    room = new MessageItem();
		    room.setUid(uid);
		    room.setNickname("");
		    room.setAge("");
		}

		intent = new Intent(this, ChatActivity.class);
		intent.putExtra(ChatActivity.KEY_ROOM, room);
	    }
	    else if (screen.equals(ScreenNames.SCREEN_NEW_PEOPLE))
	    {
		intent = new Intent(this, PeopleActivity.class);
	    }
	    // If nextGo matches none of the four screens, intent is still null here; any exception
	    // from this block is only logged by the catch.
	    startActivity(intent);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }
}

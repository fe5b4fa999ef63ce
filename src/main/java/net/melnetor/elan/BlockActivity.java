/*
 * Lists members returned by the block-list request in a grid, with paging and pull-to-refresh; in
 * edit mode, tapping a card checks it and opens a confirmation dialog. Each request goes through
 * HttpClient with a request code, and the callback hands the raw JSON to BlockHandler so that
 * handleResponse parses it on the handler's thread. loadBlocks empties the adapter for page 1, and
 * the scroll listener asks for nextPage when the grid rests at its end, until nextPage equals
 * lastPage. A dialog answer with id 0 either deletes the selected block, after which page 1 is
 * reloaded, or unchecks the card.
 */
package net.melnetor.elan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlockActivity extends Activity implements HttpCallback, AdapterView.OnItemClickListener,
							View.OnClickListener, ElanDialogListener
{
    private ElanApplication app = null;
    private HttpClient http = null;
    private FirebaseAnalytics analytics = null;

    private String appToken = "";
    private ImageButton backButton = null;
    private TextView editButton = null;
    private SwipeRefreshLayout refreshLayout = null;
    private CardAdapter2 adapter = null;
    private ExpandableHeightGridView gridView = null;
    private TextView emptyView = null;
    /**
     * Updated by onScroll while the last card is visible, and read when scrolling stops.
     */
    private boolean nearEnd = false;
    /**
     * Updated only after a successful list reply; while the two are equal, reaching the end
     * requests nothing, which is also the case before the first reply.
     */
    private String nextPage = "1", lastPage = "1";
    /**
     * Built on the first edit-mode check of a card and reused after that.
     */
    private ElanMessageDialog dialog = null;
    /**
     * The card waiting for the dialog's answer; it is cleared on every edit-mode tap and set again
     * only when a card becomes checked.
     */
    private Member selectedItem = null;

    private final BlockHandler handler = new BlockHandler(this);

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
	@Override
	public void onRefresh()
	{
	    // Pull-to-refresh reloads from page 1, which empties the grid's adapter first.
	    loadBlocks("1");
	}
    };
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	    // Example: 6+4 >= 10 means near the end. An empty grid never is.
	    nearEnd = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState)
	{
	    // A fetch happens only when the grid comes to rest with its end visible, and only while
	    // another page remains.
	    if (scrollState == SCROLL_STATE_IDLE && nearEnd)
	    {
		if (nextPage.equals(lastPage))
		{
		    // no more data...
		}
		else
		{
		    loadBlocks(nextPage);
		}
	    }
	}
    };

    private static class BlockHandler extends Handler
    {
	private final WeakReference<BlockActivity> activity;

	public BlockHandler(BlockActivity activity)
	{
	    this.activity = new WeakReference<>(activity);
	}

	@Override
	public void handleMessage(Message msg)
	{
	    // get() returns null once the activity has been collected, and the reply is then dropped.
	    BlockActivity act = activity.get();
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
	// Flag 5201 is the loadBlocks response. Page 1 is cleared in loadBlocks, so later pages are
	// appended to the grid.
	case ApiUrls.REQUEST_CODE_BLOCK_LIST:
	    // The loading indicator and the spinner are stopped before parsing, so a bad reply does
	    // not leave them running.
	    app.loadingDismiss();
	    refreshLayout.setRefreshing(false);

	    resultStr = msg.getData().getString("data");
	    try
	    {
		JSONObject objs = new JSONObject(resultStr);
		String rsCode = objs.getString("rsCode");
		if (rsCode.equals("0"))
		{
		    JSONArray arr = objs.getJSONArray("aLists");
		    // Cards from earlier pages keep the grid visible when a later page comes back empty.
		    if (arr.length() > 0 || adapter.getCount() > 0)
		    {
			gridView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		    }
		    else
		    {
			gridView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		    }

		    for (int i = 0; i < arr.length(); i++)
		    {
			JSONObject user = arr.getJSONObject(i);
			String idx = user.getString("idx");
			String fuidx = user.getString("fuidx");
			String photo = user.getString("photo");
			String nickname = user.getString("nickname");
			String age = user.getString("age");
			String date = user.getString("date");

			Member item = new Member();
			item.setIdx(idx);
			item.setUid(fuidx);
			item.setProfileUrl(photo);
			item.setNickname(nickname);
			item.setAge(age);
			item.setDate(date);

			// Cards are appended; page 1 was emptied in loadBlocks, so later pages add to the
			// earlier ones.
			adapter.add(item);
		    }
		    adapter.notifyDataSetChanged();
		    // An empty page sets the edit button's tag and label back to the off state.
		    if (arr.length() == 0)
		    {
			String title = getString(R.string.menu_edit);
			editButton.setTag(0);
			editButton.setText(title);
		    }
		    // Paging values are read only on success and after the cards are added, so a missing
		    // key throws once the cards are already shown and keeps the old paging values.
		    nextPage = objs.getString("nextPage");
		    lastPage = objs.getString("lastPAge");
		}
		else
		{
		    // A non-zero rsCode shows the server's message field as a long toast.
		    String message = objs.getString("message");
		    Toast.makeText(BlockActivity.this, message, Toast.LENGTH_LONG).show();
		}
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }
	    break;

	case ApiUrls.REQUEST_CODE_USER_BLOCK_DEL:
	    resultStr = msg.getData().getString("data");
	    try
	    {
		String rsCode = (new JSONObject(resultStr)).getString("rsCode");
		if (rsCode.equals("0"))
		{
		    // On success a short toast confirms it, and page 1 is reloaded so the removed card
		    // disappears.
		    String message = getString(R.string.msg_success);
		    Toast.makeText(BlockActivity.this, message, Toast.LENGTH_SHORT).show();

		    loadBlocks("1");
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
    public void elanDialogClickNo(int nId)
    {
	switch (nId)
	{
	// Only id 0 is handled: No unchecks the pending card and nothing is deleted.
	case 0:
	    if (selectedItem != null)
	    {
		selectedItem.setCheck(false);
		adapter.notifyDataSetChanged();
	    }
	    break;
	}
    }

    @Override
    public void elanDialogClickOk(int nId)
    {

    }

    @Override
    public void elanDialogClickYes(int nId)
    {
	switch (nId)
	{
	case 0:
	    if (selectedItem != null)
	    {
		// The delete uses the card's block index, not the member's uid.
		deleteBlock(selectedItem.getIdx());
	    }
	    break;
	}
    }

    protected void deleteBlock(String blockIdx)
    {
	try
	{
	    String host = ApiUrls.getHost(this);
	    String url = String.format("%s%s", host, getString(R.string.userBlock_del));
	    // The delete is posted as a JSON body from JsonRequests, and its reply comes back under
	    // REQUEST_CODE_USER_BLOCK_DEL.
	    String api = JsonRequests.delBlock(appToken, blockIdx);

	    http.sendRequest(url, api, ApiUrls.REQUEST_CODE_USER_BLOCK_DEL);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    protected void loadBlocks(String page)
    {
	try
	{
	    // Page 1 starts a fresh list by emptying the adapter; other pages append.
	    if (page.equals("1"))
		adapter.clear();

	    String host = ApiUrls.getHost(this);
	    // Example: page "2" gives host + block path + "/" + token + "/2".
	    String url = String.format("%s%s/%s/%s", host, getString(R.string.block_url), appToken, page);
	    String api = "";

	    http.sendGetRequest(url, api, ApiUrls.REQUEST_CODE_BLOCK_LIST);
	    // The indicator shown here is dismissed when the list reply arrives in handleResponse.
	    app.loadingTask(this);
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
	    // The tag holds edit mode as an Integer, 0 for off and 1 for on; each click flips the tag,
	    // the label and the adapter's mode.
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
	    adapter.setEdit(edit != 0);
	    adapter.notifyDataSetChanged();
	    break;
	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_block);

	app = ElanApplication.getInstance();
	appToken = app.getAppToken();

	http = new HttpClient(this);
	http.setOnHttpCallback(this);

	analytics = FirebaseAnalytics.getInstance(this);
	{
	    analytics.setCurrentScreen(this, "차단회원", null);
	}

	backButton = (ImageButton) findViewById(R.id.btnBack);
	backButton.setOnClickListener(this);

	editButton = (TextView) findViewById(R.id.txtEdit);
	// The starting tag 0 is needed because onClick and the empty-page reset treat the tag as an
	// Integer.
	editButton.setTag(0);
	editButton.setOnClickListener(this);

	refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
	refreshLayout.setOnRefreshListener(refreshListener);
	refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

	adapter = new CardAdapter2(this, android.R.layout.list_content);

	gridView = (ExpandableHeightGridView) findViewById(R.id.gridView);
	gridView.setExpanded(true);
	gridView.setAdapter(adapter);
	gridView.setOnItemClickListener(this);
	gridView.setOnScrollListener(scrollListener);

	emptyView = (TextView) findViewById(R.id.txtEmpty);
    }

    @Override
    protected void onStart()
    {
	super.onStart();

	// Loading in onStart refreshes the grid each time the screen becomes visible again.
	loadBlocks("1");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
    {
	Member item = adapter.getItem(pos);

	// Outside edit mode a tap does nothing.
	if (adapter.isEdit())
	{
	    selectedItem = null;

	    // Tapping a checked card only unchecks it and leaves selectedItem null; tapping an
	    // unchecked card checks it, remembers it and asks for confirmation.
	    if (item.isCheck())
	    {
		item.setCheck(false);
	    }
	    else
	    {
		selectedItem = item;

		item.setCheck(true);

		// The dialog cannot be cancelled with back or an outside touch, so it closes through its
		// own buttons, whose answers reach elanDialogClickYes or elanDialogClickNo.
		if (dialog == null)
		{
		    dialog = new ElanMessageDialog(this);
		    dialog.setListener(this);
		    dialog.setCancelable(false);
		    dialog.setCanceledOnTouchOutside(false);
		}

		String message = getString(R.string.msg_block_remove);
		dialog.setMessage(message);
		// The message is updated every time, but show is called only when the dialog is not
		// already visible.
		if (!dialog.isShowing())
		{
		    dialog.show();
		}
	    }
	    adapter.notifyDataSetChanged();
	}
    }

    @Override
    public void onJsonResult_HTTP(String result_string, int flag)
    {
	// flag is the request code of the call; the handler moves parsing and view changes onto its
	// own thread through handleResponse.
	Message msg = handler.obtainMessage();
	msg.what = flag;
	Bundle data = new Bundle();
	data.putString("data", result_string);
	msg.setData(data);
	handler.sendMessage(msg);
    }
}

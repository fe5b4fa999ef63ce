/*
 * Shows the user's received memos in a paged RecyclerView with pull-to-refresh, an empty-state
 * text and a blocking progress spinner while a page loads. loadMemos requests a page, and clears
 * the adapter first when the page is "1". HttpClient answers through onJsonResult_HTTP, which
 * posts the raw JSON to MemoHandler, so handleResponse parses it and fills MemoAdapter on the
 * handler's thread. Scrolling to the bottom requests nextPage until it equals lastPage. Deleting a
 * memo from the adapter's edit callback reloads page 1 once the server reports success, and
 * tapping a row opens MemoDetailActivity for that memo.
 */
package net.melnetor.elan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemoReceivedFragment extends Fragment
        implements HttpCallback, View.OnClickListener, EditDeleteListener, RecycleClickCallback {

    private ElanApplication app = null;
    private HttpClient httpClient = null;
    private FirebaseAnalytics analytics = null;
    private String appToken = "";

    private SwipeRefreshLayout refreshLayout = null;
    MemoAdapter adapter = null;
    private RecyclerView recyclerView = null;
    private LinearLayoutManager layoutManager = null;
    private TextView emptyView = null;

    /**
     * Page numbers as strings, taken from the last list response; both start at "1", so no
     * scroll-triggered load happens until a response sets them apart.
     */
    private String nextPage = "1";
    private String lastPage = "1";
    /**
     * Set by onScrolled and read when scrolling stops, so a load fires only when the list comes to
     * rest at its end.
     */
    private boolean atBottom = false;

    private ProgressDialog progressDialog = null;

    private SwipeRefreshLayout.OnRefreshListener refreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Page 1 clears the adapter before fetching, so a pull replaces the list
                    // instead of appending to it.
                    loadMemos("1");

                }
            };
    private RecyclerView.OnScrollListener scrollListener =
            new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    if(newState == RecyclerView.SCROLL_STATE_IDLE && atBottom) {
                        // Once the server's nextPage equals its lastPage, scrolling stops
                        // requesting pages.
                        if(!nextPage.equals(lastPage)) {
                            loadMemos(nextPage);
                        }
                    }
                }
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    // Index just past the last visible row: 20 items with the first visible at 14
                    // and 6 rows on screen gives 20, so atBottom becomes true. An empty list is
                    // never at the bottom.
                    int scrollOutitems = (totalItemCount>0) ? (pastVisibleItems + visibleItemCount) : 0;

                    atBottom = (totalItemCount > 0) && (scrollOutitems >= totalItemCount);
                }
            };

    // Fragment
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void editClickDelete(String memoIdx, String uid) {
        // The uid is ignored; only the memo index goes to the server.
        deleteMemo(memoIdx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_tab_recvmemo, null);

        // The token is read once here and reused for every list and delete request made by this
        // view.
        app = ElanApplication.getInstance();
        appToken = app.getAppToken();
        httpClient = new HttpClient(getActivity());
        httpClient.setOnHttpCallback(this);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.setCurrentScreen(getActivity(), "받은 쪽지", null /* class override */);

        // ui
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        // Adapter
        adapter = new MemoAdapter(getActivity());
        // Stable ids tell RecyclerView that each item's id stays fixed, so MemoAdapter has to
        // return the same id for the same memo.
        adapter.setHasStableIds(true);
        adapter.setEditListener(this);
        adapter.setRecycleViewListener(this);

        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // scrollListener reads the layoutManager field, which is assigned above.
        recyclerView.addOnScrollListener(scrollListener);

        emptyView = (TextView)rootView.findViewById(R.id.txtEmpty);

        return rootView;
    }

    @Override
    public void onStart() {
        // Runs on every start, so returning to the fragment reloads from page 1 and drops pages
        // loaded earlier.
        super.onStart();

        // 쪽지 가져오기
        loadMemos("1");
    }

    // HttpCallback
    @Override
    public void onJsonResult_HTTP(final String data, int REQ_ID) {

        // Handing the result to the handler moves parsing and view updates onto the handler's
        // looper, whichever thread HttpClient calls back on.
        Message message = handler.obtainMessage();
        message.what = REQ_ID;

        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        message.setData(bundle);

        handler.sendMessage(message);
    }

    // RecycleView onClickListener
    @Override
    public void recycleClickView(int position) {
        try {
            // A stale position throws inside the try, and the tap is ignored.
            MemoItem memoItem = adapter.getItem(position);

            Intent intent = new Intent(getActivity(), MemoDetailActivity.class);
            intent.putExtra(MemoDetailActivity.KEY_DATA, memoItem);
            // The flag is "recv", the same value deleteMemo sends to the server.
            intent.putExtra(MemoDetailActivity.KEY_FLAG, "recv");
            startActivityForResult(intent, MemoDetailActivity.REQUEST_MEMO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // HttpCallback
    private final MemoHandler handler = new MemoHandler(this);
    /**
     * The handler field is created with the fragment, so it binds to the looper of the thread that
     * constructs the fragment.
     */
    private static class MemoHandler extends Handler {
        /**
         * A weak reference, so queued messages don't keep a finished fragment reachable; messages
         * that arrive after it has been collected are dropped.
         */
        private final WeakReference<MemoReceivedFragment> fragmentRef;
        public MemoHandler(MemoReceivedFragment listFragment) {
            fragmentRef = new WeakReference< >(listFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MemoReceivedFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handleResponse(msg);
            }
        }
    };

    protected void showProgress() {
        // Posts to the UI thread so it can be called from any thread; the dialog is built once,
        // cannot be cancelled and is shown only if it is not already up.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity(), R.style.MyTheme);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }

                if(!progressDialog.isShowing()) progressDialog.show();
            }
        });
    }

    private void handleResponse(Message msg) {

        if (msg.what == ApiUrls.REQUEST_CODE_MEMO_LIST) {
            // Dismissed only for list responses; delete requests never show the dialog.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            refreshLayout.setRefreshing(false);

            String data = msg.getData().getString("data");
            try {
                JSONObject jsonObject = new JSONObject(data);
                String rsCode = jsonObject.getString("rsCode");
                if (rsCode.equals("0")) {

                    String result = jsonObject.getString("noReadCount");
                    nextPage = jsonObject.getString("nextPage");
                    lastPage = jsonObject.getString("lastPage");

                    JSONArray jsonArray = jsonObject.getJSONArray("aLists");
                    // The list stays visible when this page is empty but earlier pages are loaded;
                    // because page 1 clears the adapter first, an empty first page shows the empty
                    // text.
                    if(jsonArray.length() > 0 || adapter.getItemCount() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    // Rows are appended in server order; a row missing any field throws, and the
                    // rows added before it stay in the adapter while the rest are skipped.
                    for(int i=0; i<jsonArray.length();i++) {

                        JSONObject resultObject = jsonArray.getJSONObject(i);
                        String idx  = resultObject.getString("idx");
                        String fuidx  = resultObject.getString("fuidx");
                        String nickname  = resultObject.getString("nickname");
                        String age  = resultObject.getString("age");
                        String sex  = resultObject.getString("sex");
                        String photo  = resultObject.getString("photo");
                        String date = resultObject.getString("date");
                        String memo = resultObject.getString("memo");
                        String read_flag = resultObject.getString("read_flag");
                        String type = resultObject.getString("type");

                        MemoItem item = new MemoItem();
                        item.setType(type);
                        item.setMemoIdx(idx);
                        item.setUid(fuidx);
                        item.setNickname(nickname);
                        item.setAge(age);
                        item.setGender(sex);
                        item.setProfileUrl(photo);

                        item.setDate(date);
                        item.setMemo(memo);
                        item.setReadFlag(read_flag);

                        adapter.add(item);
                    }
                    adapter.notifyDataSetChanged();

                    String title = getString(R.string.msg_memo);
                    // A non-numeric noReadCount throws here after the rows have already been
                    // added; the catch below swallows it.
                    int count = Integer.valueOf(result);
                    if(count > 0) title = String.format("%s (%s)", getString(R.string.msg_memo), result);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (msg.what == ApiUrls.REQUEST_CODE_MEMO_DEL) {
            String data = msg.getData().getString("data");
            try {
                JSONObject jsonObject = new JSONObject(data);
                String rsCode = jsonObject.getString("rsCode");
                // Success reloads page 1, which clears and refetches the whole list.
                if (rsCode.equals("0")) {
                    loadMemos("1");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void deleteMemo(String memoIdx) {
        try {
            String finalUrl = String.format("%s%s", ApiUrls.getHost(getActivity()), getString(R.string.memo_del_url));
            String json = JsonRequests.deleteMemo(appToken, memoIdx, "O", "recv");

            httpClient.sendRequest(finalUrl, json, ApiUrls.REQUEST_CODE_MEMO_DEL);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadMemos(String page) {
        try {

            // Clearing before the request leaves the list empty until the response arrives.
            if(page.equals("1")) adapter.clear();

            // 쪽지 가져오기
            String finalUrl = String.format("%s%s/%s/%s", ApiUrls.getHost(getActivity()), getString(R.string.memo_url), appToken, page);
            // The URL is the host, then the memo path, then "/<token>/<page>", e.g. page "3" ends
            // in "/<token>/3".
            httpClient.sendGetRequest(finalUrl, "", ApiUrls.REQUEST_CODE_MEMO_LIST);

            // The spinner is shown after the request is queued and is dismissed by handleResponse.
            showProgress();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}

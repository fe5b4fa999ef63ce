/*
 * Lists the memos the user has sent, page by page, with pull-to-refresh, delete and open-detail
 * actions. loadPage is the single entry point for loading: for page "1" it empties the adapter
 * first, then it sends a GET and shows a non-cancelable progress dialog. The reply under
 * REQUEST_CODE_MEMO_LIST appends rows and records nextPage and lastPage, and the scroll listener
 * loads the next page when scrolling stops at the bottom. A successful delete reloads from page 1,
 * and onStart does the same each time the fragment starts, so the list is rebuilt whenever it
 * comes back into view.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class SentMemoFragment extends Fragment implements HttpCallback, View.OnClickListener, EditDeleteListener, RecycleClickCallback {
    // Network
    private ElanApplication app = null;
    private HttpClient requester = null;

    // Analytics
    private FirebaseAnalytics analytics = null;

    // Data
    private String appToken = "";

    // UI
    private SwipeRefreshLayout refreshLayout = null;

    /**
     * Package-visible, unlike the other fields; it holds every row loaded since the last page-1
     * load.
     */
    MemoAdapter adapter = null;
    private RecyclerView recyclerView = null;
    private LinearLayoutManager layoutManager = null;
    private TextView emptyView = null;

    /**
     * Page numbers, stored as strings, from the last successful list reply. Both start at "1", so
     * the scroll listener requests nothing before the first reply.
     */
    private String nextPage = "1";
    private String lastPage = "1";
    /**
     * Set by onScrolled and read when scrolling comes to rest.
     */
    private boolean atBottom = false;


    // Progress dialog
    private ProgressDialog progressDialog = null;

    // Handler
    private final SentMemoHandler handler = new SentMemoHandler(this);

    /**
     * Reaches the fragment only through a WeakReference, so queued replies do not keep a discarded
     * fragment reachable; once it is collected, messages are dropped.
     */
    private static class SentMemoHandler extends Handler {
        private final WeakReference<SentMemoFragment> ref;

        public SentMemoHandler(SentMemoFragment fragment) {
            ref = new WeakReference<SentMemoFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SentMemoFragment fragment = ref.get();
            if (fragment != null) {
                fragment.handleResponse(msg);
            }
        }
    }

    /**
     * Pulling down restarts from page 1, and loadPage clears the rows before the request goes out.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadPage("1");
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Checked only when scrolling comes to rest. A load needs the last row to be visible
            // and nextPage to differ from lastPage, compared as strings, so with nextPage "3" and
            // lastPage "3" nothing more is requested.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (atBottom && !nextPage.equals(lastPage)) {
                    loadPage(nextPage);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

            if (totalItemCount > 0) {
                // Bottom means the last item is on screen; for example, first visible position 10
                // plus 5 visible items reaches a total of 15. An empty list never counts as being
                // at the bottom.
                if (firstVisibleItemPosition + visibleItemCount >= totalItemCount) {
                    atBottom = true;
                } else {
                    atBottom = false;
                }
            } else {
                atBottom = false;
            }
        }
    };

    private void handleResponse(Message msg) {
        switch (msg.what) {
            case ApiUrls.REQUEST_CODE_MEMO_LIST: {
                // List
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                refreshLayout.setRefreshing(false);

                String json = msg.getData().getString("data");

                try {
                    JSONObject obj = new JSONObject(json);
                    String result = obj.getString("rsCode");

                    if (result.equals("0")) {
                        // Updated only when rsCode is "0"; a failed reply keeps the previous page
                        // numbers.
                        nextPage = obj.getString("nextPage");
                        lastPage = obj.getString("lastPage");

                        JSONArray arrays = obj.getJSONArray("aLists");

                        // Memos of earlier pages keep the list shown when a later page is
                        // empty.
                        if (arrays.length() > 0 || adapter.getItemCount() > 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        for (int i = 0; i < arrays.length(); i++) {
                            JSONObject message = arrays.getJSONObject(i);

                            String memoIdx = message.getString("idx");
                            String uid = message.getString("fuidx");
                            String nickname = message.getString("nickname");
                            String age = message.getString("age");
                            String gender = message.getString("sex");
                            String profileUrl = message.getString("photo");
                            String date = message.getString("date");
                            String memo = message.getString("memo");
                            String memoType = message.getString("type");

                            MemoItem item = new MemoItem();
                            item.setType(memoType);
                            item.setMemoIdx(memoIdx);
                            item.setUid(uid);
                            item.setNickname(nickname);
                            item.setAge(age);
                            item.setGender(gender);
                            item.setProfileUrl(profileUrl);
                            item.setDate(date);
                            item.setMemo(memo);
                            // Every row from this list is marked as read.
                            item.setReadFlag("Y");

                            adapter.add(item);
                        }

                        // Rows are only appended here; clearing happens in loadPage before a
                        // page-1 request.
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            // After a successful delete, the whole list is reloaded from page 1 instead of one row
            // being removed; any other rsCode leaves the list unchanged.
            case ApiUrls.REQUEST_CODE_MEMO_DEL: {
                String json = msg.getData().getString("data");

                try {
                    JSONObject obj = new JSONObject(json);

                    String result = obj.getString("rsCode");

                    if (result.equals("0")) {
                        loadPage("1");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
    }

    protected void showProgress() {
        // Posted to the UI thread. The dialog is built once, made non-cancelable and then reused,
        // and show() is skipped while it is already up.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity(), R.style.MyTheme);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
    }

    protected void loadPage(String page) {
        try {
            // Clearing happens before the request goes out, so the list stays empty until the
            // page-1 reply arrives.
            if (page.equals("1")) {
                adapter.clear();
            }

            // The URL is host + sent-memo path + "/" + token + "/" + page.
            String url = String.format("%s%s/%s/%s", ApiUrls.getHost(getActivity()), getString(R.string.memo_sent_url), appToken, page);
            requester.sendGetRequest(url, "", ApiUrls.REQUEST_CODE_MEMO_LIST);

            showProgress();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void editClickDelete(String memoIdx, String uid) {
        try {
            String url = String.format("%s%s", ApiUrls.getHost(getActivity()), getString(R.string.memo_del_url));
            // The body is built by JsonRequests from the token, the memo index and the fixed "O"
            // and "send" arguments.
            requester.sendRequest(url, JsonRequests.deleteMemo(appToken, memoIdx, "O", "send"), ApiUrls.REQUEST_CODE_MEMO_DEL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to super, so no result from MemoDetailActivity changes the list here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tab_sendmemo, null);

        // Network
        app = ElanApplication.getInstance();
        appToken = app.getAppToken();
        requester = new HttpClient(getActivity());
        requester.setOnHttpCallback(this);

        // Analytics
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.setCurrentScreen(getActivity(), "보낸 쪽지", null);

        // UI
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        adapter = new MemoAdapter(getActivity());
        // Stable ids let RecyclerView keep row identity across notifyDataSetChanged, which depends
        // on the adapter's item ids.
        adapter.setHasStableIds(true);
        adapter.setEditListener(this);
        adapter.setRecycleViewListener(this);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        emptyView = rootView.findViewById(R.id.txtEmpty);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The switch has no cases, so clicks routed here do nothing.
        switch (v.getId()) {

        }
    }

    @Override
    public void onJsonResult_HTTP(String result, int code) {
        // Packs the raw body under the key "data", with the request code as what, so
        // handleResponse runs on the handler's thread rather than on the HTTP callback's thread.
        Message msg = handler.obtainMessage();
        msg.what = code;

        Bundle data = new Bundle();
        data.putString("data", result);
        msg.setData(data);

        handler.sendMessage(msg);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning after another activity has stopped this one rebuilds
        // the list from page 1.
        loadPage("1");
    }

    @Override
    public void recycleClickView(int position) {
        try {
            // Passes the row's MemoItem to MemoDetailActivity with the flag "send"; an invalid
            // position throws and is only logged.
            MemoItem item = adapter.getItem(position);

            Intent intent = new Intent(getActivity(), MemoDetailActivity.class);
            intent.putExtra(MemoDetailActivity.KEY_DATA, item);
            intent.putExtra(MemoDetailActivity.KEY_FLAG, "send");

            startActivityForResult(intent, MemoDetailActivity.REQUEST_MEMO);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

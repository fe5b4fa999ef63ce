/*
 * Shows online members in a three-column grid, loaded page by page from the server. requestUsers
 * builds the URL and sends a GET with REQUEST_CODE_ONLINE_USER. HttpClient answers through
 * onJsonResult_HTTP, which posts the result to ResultHandler, and handleResult then parses the
 * JSON, updates the paging fields and fills the adapter. Opening the fragment and pulling to
 * refresh both request page "1", whose answer replaces the list. Scrolling to the end requests
 * nextPage. currentPage, nextPage and lastPage are the state these steps share.
 */
package net.melnetor.elan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineFragment extends Fragment implements HttpCallback, View.OnClickListener {
    private ElanApplication elanApplication = null;
    private HttpClient httpClient = null;
    private FirebaseAnalytics analytics = null;
    private String appToken = "";
    private SwipeRefreshLayout refreshLayout = null;
    private RecyclerView recyclerView = null;
    private OnlineAdapter adapter = null;
    private GridLayoutManager layoutManager = null;
    private TextView emptyView = null;

    /**
     * Page of the latest request, set as soon as requestUsers runs rather than when the answer
     * comes. handleResult treats an answer as a fresh list whenever this is "1".
     */
    private String currentPage = "1";
    /**
     * nextPage and lastPage come only from server answers and both start empty, so they are equal
     * and the scroll check sends nothing before the first answer.
     */
    private String nextPage = "";
    private String lastPage = "";
    private boolean lastItemVisible = false;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Members already shown stay visible until the page-1 answer arrives and clears the
            // adapter.
            requestUsers("1");
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Checking only on the change to idle, not in onScrolled, means one fling leads to one
            // request. No request is sent while nextPage equals lastPage, or while nextPage is
            // the page already requested and not yet answered.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && lastItemVisible && !nextPage.equals(lastPage)
                    && !nextPage.equals(currentPage)) {
                requestUsers(nextPage);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

            // Example: with 30 items, the first visible item at 24 and 6 children, 24 + 6 >= 30
            // makes this true. An empty grid never counts as scrolled to the end.
            lastItemVisible = totalItemCount > 0 && (pastVisibleItems + visibleItemCount) >= totalItemCount;
        }
    };

    /**
     * Static and holding the fragment only weakly, so a queued message doesn't keep a destroyed
     * fragment alive. If the fragment has been collected, the result is dropped.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<OnlineFragment> fragmentRef;

        public ResultHandler(OnlineFragment fragment) {
            fragmentRef = new WeakReference<OnlineFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            OnlineFragment fragment = fragmentRef.get();

            if (fragment != null) {
                fragment.handleResult(msg);
            }
        }
    }

    /**
     * Built during fragment construction, so the handler runs on that thread's looper whatever
     * thread the HTTP callback uses.
     */
    private final ResultHandler resultHandler = new ResultHandler(this);

    private void handleResult(Message msg) {
        if (msg.what == ApiUrls.REQUEST_CODE_ONLINE_USER) {
            // The spinner stops first, so it stops even when parsing fails or rsCode isn't "0".
            refreshLayout.setRefreshing(false);

            String result = msg.getData().getString("data");

            try {
                JSONObject jsonObject = new JSONObject(result);
                String rsCode = jsonObject.getString("rsCode");

                // The paging fields update before rsCode is checked. A missing or JSON-null key
                // keeps the previous value.
                if (!jsonObject.isNull("nextPage"))
                    nextPage = jsonObject.getString("nextPage");

                if (!jsonObject.isNull("lastPage"))
                    lastPage = jsonObject.getString("lastPage");

                // Any other code leaves the list and the visibility of the grid and empty text
                // unchanged.
                if (rsCode.equals("0")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("aLists");

                    // An empty first page shows the empty text and hides the grid; an empty later
                    // page keeps the members already shown.
                    if (jsonArray.length() > 0 || !currentPage.equals("1")) {
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }

                    // Clearing here, after the visibility choice and before adding, makes page 1
                    // replace the list and later pages append to it.
                    if (currentPage.equals("1")) {
                        adapter.clear();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // getString throws on a missing key. The catch below then ends the loop,
                        // so members added before it stay in the adapter but notifyDataSetChanged
                        // is skipped.
                        String uid = object.getString("uidx");
                        String nickname = object.getString("nickname");
                        String gender = object.getString("sex");
                        String age = object.getString("age");
                        String url = object.getString("url");

                        Member member = new Member();
                        member.setUid(uid);
                        member.setNickname(nickname);
                        member.setGender(gender);
                        member.setAge(age);
                        member.setProfileUrl(url);

                        adapter.add(member);
                    }

                    adapter.notifyDataSetChanged();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params come from the fragment's container
        // at attach time.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_online, null);
        elanApplication = ElanApplication.getInstance();
        appToken = elanApplication.getAppToken();
        httpClient = new HttpClient(getActivity());
        // The callback is set before any request is sent, so the first answer has a receiver.
        httpClient.setOnHttpCallback(this);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.setCurrentScreen(getActivity(), "온라인", null /* class override */ );

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        adapter = new OnlineAdapter(getActivity());

        layoutManager = new GridLayoutManager(getActivity(), 3);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // onScrolled reads layoutManager, which therefore has to exist before the listener is
        // added.
        recyclerView.addOnScrollListener(scrollListener);

        emptyView = (TextView)view.findViewById(R.id.txtEmpty);

        MemoDialog memoDialog = new MemoDialog(getActivity());

        // The first request comes last, after every view that handleResult touches has been found.
        requestUsers("1");

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onJsonResult_HTTP(String result, int id) {
        // The id becomes msg.what, which handleResult matches against the request code, and the
        // result travels under the key "data".
        Message msg = resultHandler.obtainMessage();
        msg.what = id;

        Bundle bundle = new Bundle();
        bundle.putString("data", result);
        msg.setData(bundle);

        resultHandler.sendMessage(msg);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void requestUsers(String page) {
        // Example: a host H, an online_url value U, token T and page 2 give "HU/T/2". The format
        // puts no separator between host and path. If building or sending throws, the error is
        // only printed and currentPage keeps the new page.
        currentPage = page;

        try {
            String apiUrl = String.format("%s%s/%s/%s", ApiUrls.getHost(getActivity()), getString(R.string.online_url), appToken, page);
            httpClient.sendGetRequest(apiUrl, "", ApiUrls.REQUEST_CODE_ONLINE_USER);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}

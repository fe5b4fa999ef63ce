/*
 * Shows the weekly ranking in a three-column grid and reloads it when a server-given countdown
 * runs out or the user pulls to refresh. loadRank sends a GET request, and the reply comes back
 * through onJsonResult_HTTP. It is posted to RankHandler and parsed in handleResponse on the
 * handler's thread. A successful reply rebuilds the adapter, sets remainingSeconds from nextTime
 * and restarts countdownTask, which ticks once a second on the same handler. onDestroyView removes
 * the countdown.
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

public class RankWeekFragment extends Fragment implements HttpCallback, View.OnClickListener {

    /**
     * Holds the fragment weakly so queued HTTP replies do not keep it in memory; a reply for a
     * collected fragment is dropped.
     */
    private static class RankHandler extends Handler {
        private final WeakReference<RankWeekFragment> fragmentRef;

        public RankHandler(RankWeekFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RankWeekFragment fragment = fragmentRef.get();

            if (fragment != null) {
                fragment.handleResponse(msg);
            }
        }
    }

    private ElanApplication app = null;
    private HttpClient httpClient = null;
    private FirebaseAnalytics analytics = null;

    private String appToken = "";

    private TextView nextTimeText = null;
    private SwipeRefreshLayout refreshLayout = null;
    private RecyclerView recyclerView = null;
    private RankAdapter adapter = null;
    private GridLayoutManager layoutManager = null;
    private TextView emptyText = null;

    private boolean loaded = false;
    /**
     * Seconds left until the next reload, taken from the reply's nextTime and lowered by one on
     * each countdownTask tick.
     */
    private int remainingSeconds = 0;

    // Counts down to the next ranking refresh once per second
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            try {
                // With nextTime 2, the first tick shows 1. The second reaches 0, calls loadRank
                // and, since 0 is not negative, posts once more. That tick drops to -1, shows that
                // value and ends the chain, unless a successful reply has already reset the count
                // and restarted it.
                remainingSeconds = remainingSeconds - 1;
                if (remainingSeconds == 0) {
                    loadRank();
                } else {
                    nextTimeText.setText(ElanUtils.getTimeFromSeconds(remainingSeconds));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (remainingSeconds >= 0) {
                    handler.postDelayed(countdownTask, 1000);
                }
            }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadRank();
        }
    };

    /**
     * Created with the fragment and bound to the constructing thread's Looper; it both delivers
     * HTTP replies and runs countdownTask.
     */
    private final RankHandler handler = new RankHandler(this);

    private void handleResponse(Message msg) {

        if (msg.what == ApiUrls.REQUEST_CODE_USER_RANKWEEK) {

            // Stopped for every reply with this code, success or not, so a pull-to-refresh spinner
            // ends whatever the result.
            refreshLayout.setRefreshing(false);

            Bundle bundle = msg.getData();

            String jsonString = bundle.getString("data");

            try {

                JSONObject object = new JSONObject(jsonString);

                String rsCode = object.getString("rsCode");
                // Read before rsCode is checked, so a failed reply that carries nextTime still
                // changes the count a running countdown uses, though only success restarts the
                // countdown.
                remainingSeconds = object.getInt("nextTime");

                if (rsCode.equals("0")) {

                    // The list is replaced, not appended to, so each reload shows only the latest
                    // ranking.
                    adapter.clear();

                    JSONArray lists = object.getJSONArray("aLists");

                    if (lists.length() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                    }

                    // A missing key or a non-numeric "rank" throws here. That skips the rest of
                    // the list, the scroll and the countdown restart; the catch still notifies.
                    for (int i = 0; i < lists.length(); i++) {
                        JSONObject list = lists.getJSONObject(i);

                        String uidx = list.getString("uidx");
                        String nickname = list.getString("nickname");
                        String rank = list.getString("rank");
                        String photo = list.getString("photo");
                        String sex = list.getString("sex");
                        String age = list.getString("age");
                        String pointAvg = list.getString("point_avg");
                        String totalCount = list.getString("total_count");
                        String totalPoint = list.getString("total_point");

                        RankItem item = new RankItem();
                        item.setRankNo(Integer.valueOf(rank));
                        item.setUid(uidx);
                        item.setNickname(nickname);
                        item.setProfileUrl(photo);
                        item.setGender(sex);
                        item.setAge(age);
                        item.setPointAvg(pointAvg);
                        item.setTotalCnt(totalCount);
                        item.setTotalPoint(totalPoint);

                        adapter.add(item);
                    }

                    adapter.notifyDataSetChanged();

                    recyclerView.smoothScrollToPosition(0);

                    // Removing before posting keeps a single countdown chain. Without it, each
                    // reload would add another chain and the count would drop several times a
                    // second.
                    handler.removeCallbacks(countdownTask);
                    handler.post(countdownTask);
                }
            } catch (Exception e) {
                e.printStackTrace();
                adapter.notifyDataSetChanged();
            }
        }
    }

    protected void loadRank() {
        try {
            // The token is the last path segment, giving host + rank_week_url + "/" + token, and
            // the GET request carries an empty body.
            String urlString = String.format("%s%s/%s", ApiUrls.getHost(getActivity()), getString(R.string.rank_week_url), appToken);
            String body = "";
            httpClient.sendGetRequest(urlString, body, ApiUrls.REQUEST_CODE_USER_RANKWEEK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_tab_rankweek, null);

        app = ElanApplication.getInstance();
        appToken = app.getAppToken();

        httpClient = new HttpClient(getActivity());
        httpClient.setOnHttpCallback(this);

        analytics = FirebaseAnalytics.getInstance(getActivity());
        // Reports this screen to Firebase Analytics under a fixed screen name.
        analytics.setCurrentScreen(getActivity(), "\uc8fc\uac04\ub7ad\ud0b9", null);

        nextTimeText = viewGroup.findViewById(R.id.txtNextTime);

        refreshLayout = viewGroup.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        adapter = new RankAdapter(getActivity());

        layoutManager = new GridLayoutManager(getActivity(), 3);

        recyclerView = viewGroup.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        emptyText = viewGroup.findViewById(R.id.txtEmpty);

        // The first load runs as soon as the views exist; the countdown starts only when that
        // reply succeeds.
        loadRank();

        return viewGroup;
    }

    @Override
    public void onJsonResult_HTTP(String jsonResult, int reqCode) {

        Message msg = handler.obtainMessage();
        msg.what = reqCode;

        Bundle bundle = new Bundle();

        bundle.putString("data", jsonResult);
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    /**
     * Stops the countdown with the view; onCreateView loads again, and its reply restarts it.
     */
    @Override
    public void onDestroyView() {
        handler.removeCallbacks(countdownTask);
        super.onDestroyView();
    }

}

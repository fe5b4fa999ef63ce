/*
 * Shows today's ranking in a three-column grid and counts down to the next ranking update.
 * requestRankList sends a GET request, and the reply reaches handleRankMessage through
 * onJsonResult_HTTP and RankHandler. That method rebuilds the adapter, switches between the grid
 * and the empty text, and restarts countdownTask from the nextTime seconds in the reply.
 * countdownTask ticks once a second on the same handler and shows the remaining time; at zero it
 * asks for the list again, so the request and countdown cycle repeats. A swipe refresh also calls
 * requestRankList, and onDestroyView stops the countdown.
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

public class RankTodayFragment extends Fragment implements HttpCallback, View.OnClickListener
{
    private ElanApplication application = null;

    private HttpClient httpRequest = null;

    private FirebaseAnalytics analytics = null;


    private String appToken = "";


    private TextView timeText = null;

    private SwipeRefreshLayout swipeRefresh = null;

    private RecyclerView recyclerView = null;
    private RankAdapter adapter = null;
    private GridLayoutManager layoutManager = null;

    private TextView emptyText = null;


    private boolean timerRunning = false;
    /**
     * Shared by handleRankMessage, which sets it from nextTime, and countdownTask, which
     * decrements it; both run on the handler's thread.
     */
    private int remainingSeconds = 0;


    private final RankHandler handler = new RankHandler(this);


    /**
     * Holds the fragment weakly, so queued replies do not keep a destroyed fragment reachable; a
     * message that arrives after the fragment is collected is dropped.
     */
    private static class RankHandler extends Handler
    {
        private final WeakReference<RankTodayFragment> fragmentRef;
        public RankHandler(RankTodayFragment fragment)
        {
            fragmentRef = new WeakReference<RankTodayFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            RankTodayFragment fragment = fragmentRef.get();
            if (fragment != null)
                fragment.handleRankMessage(msg);
        }
    }

    /**
     * Decrements before checking and is first posted without delay, so a nextTime of 60 shows 59
     * at once and reaches 0 after 59 more seconds. At 0 it requests the list and still
     * reschedules. If no reply arrives within that second, the next tick takes the count to -1 and
     * formats it, and the finally block then stops rescheduling until a reply restarts the
     * countdown.
     */
    private Runnable countdownTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                remainingSeconds--;

                if (remainingSeconds == 0)
                {
                    // 서버에서 다시 그 사이에 Ranking이 업데이트 되었는지 체크
                    requestRankList();
                }
                else
                {
                    String time = ElanUtils.getTimeFromSeconds(remainingSeconds);
                    timeText.setText(time);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (remainingSeconds < 0)
                    return;

                handler.postDelayed(countdownTask, 1000);
            }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            // The spinner started by the swipe is turned off in handleRankMessage when the reply
            // arrives.
            requestRankList();
        }
    };

    private void handleRankMessage(Message msg)
    {
        if (msg.what == ApiUrls.REQUEST_CODE_USER_RANKDAY)
        {
            // Stopped before parsing, so the refresh spinner ends even when the reply is
            // malformed.
            swipeRefresh.setRefreshing(false);

            Bundle data = msg.getData();
            String response = data.getString("data");

            try
            {
                JSONObject json = new JSONObject(response);
                String resultCode = json.getString("rsCode");
                // Read before the rsCode check, so a failing reply still overwrites the count,
                // though the countdown restarts only on success. A missing nextTime throws and
                // skips the whole rebuild.
                remainingSeconds = json.getInt("nextTime");

                if (resultCode.equals("0"))
                {
                    // The old items are removed first, so the new list replaces the previous one
                    // instead of extending it.
                    adapter.clear();

                    JSONArray aList = json.getJSONArray("aLists");
                    // An empty aLists hides the grid and shows emptyText instead.
                    if (aList.length() > 0)
                    {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);
                    }
                    else
                    {
                        recyclerView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                    }

                    for (int i = 0; i < aList.length(); i++)
                    {
                        JSONObject item = aList.getJSONObject(i);

                        String uid = item.getString("uidx");
                        String nickname = item.getString("nickname");
                        String rank = item.getString("rank");
                        String profileUrl = item.getString("photo");
                        String gender = item.getString("sex");
                        String age = item.getString("age");
                        String score = item.getString("point_avg");
                        String totalCnt = item.getString("total_count");
                        String totalPoint = item.getString("total_point");

                        // 랭킹 아이템 생성하기

                        RankItem rankItem = new RankItem();
                        // A non-numeric rank throws here and ends the loop; the catch
                        // then notifies the rows added so far.
                        rankItem.setRankNo(Integer.valueOf(rank));
                        rankItem.setUid(uid);
                        rankItem.setNickname(nickname);
                        rankItem.setProfileUrl(profileUrl);
                        rankItem.setGender(gender);
                        rankItem.setAge(age);
                        rankItem.setPointAvg(score);
                        rankItem.setTotalCnt(totalCnt);
                        rankItem.setTotalPoint(totalPoint);

                        adapter.add(rankItem);
                    }

                    // One full notify after the loop replaces per-item updates, and the grid then
                    // scrolls back to the top.
                    adapter.notifyDataSetChanged();
                    recyclerView.smoothScrollToPosition(0);

                    // Removing any pending tick first keeps two countdowns from running at once; a
                    // nextTime of 0 or less leaves the countdown stopped.
                    handler.removeCallbacks(countdownTask);

                    if (remainingSeconds > 0)
                        handler.post(countdownTask);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // On failure the adapter is still notified, so the clear and any rows added before
                // the error become visible.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The URL is the host, the day-rank path and the cached token joined by a slash; only %s is
     * used, so the device locale does not change it.
     */
    protected void requestRankList()
    {
        try
        {
            String url = String.format("%s%s/%s", ApiUrls.getHost(getContext()),
                         getString(R.string.rank_day_url), appToken);

            httpRequest.sendGetRequest(url, "", ApiUrls.REQUEST_CODE_USER_RANKDAY);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_tab_ranktoday, null);

        // 애플리케이션 및 로그인 정보 가져오기
        application = ElanApplication.getInstance();
        appToken = application.getAppToken();

        // Http request Setting
        httpRequest = new HttpClient(getActivity());
        httpRequest.setOnHttpCallback(this);

        // Firebase Analytics Setting
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.setCurrentScreen(getActivity(), "오늘랭킹", null);

        // 시간 표시 텍스트뷰 가져오기
        timeText = (TextView)view.findViewById(R.id.txtNextTime);

        // Swipe to refresh 생성하기
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        // Recycler 생성하기
        adapter = new RankAdapter(getActivity());
        // Three columns per row.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Every view that handleRankMessage touches is looked up before the first request is sent.
        emptyText = (TextView)view.findViewById(R.id.txtEmpty);

        // 랭킹 목록 요청하기
        requestRankList();

        return view;
    }

    /**
     * Stops the countdown with the view; onCreateView asks again, and its reply restarts it.
     */
    @Override
    public void onDestroyView()
    {
        handler.removeCallbacks(countdownTask);
        super.onDestroyView();
    }

    @Override
    public void onJsonResult_HTTP(String response, int requestCode)
    {
        // Hands the reply to the handler under the key data, so handleRankMessage runs on the
        // thread that created the fragment, where its views may be touched.
        Message msg = handler.obtainMessage();
        msg.what = requestCode;

        Bundle b = new Bundle();
        b.putString("data", response);
        msg.setData(b);

        handler.sendMessage(msg);
    }
}

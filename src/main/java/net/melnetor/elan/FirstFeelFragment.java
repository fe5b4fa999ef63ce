/*
 * Runs a profile-rating screen. It fetches either a wait time or one profile to rate, then shows a
 * countdown, or the profile's photos, description and five stars. The fetch and the rating both
 * use request code 3001, and every reply passes through onJsonResult_HTTP and the handler into one
 * branch of handleResponse, so a rating reply refreshes the screen just as a fetch does. A tap
 * fills and locks the stars and shows the app's loading indicator; one second later animationTask
 * animates the card away and posts the rating, using the user id kept in the description view's
 * tag. While waiting, countdownTask ticks once a second and fetches again when it reaches zero.
 */
package net.melnetor.elan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.lightsky.infiniteindicator.IndicatorConfiguration;
import cn.lightsky.infiniteindicator.InfiniteIndicator;
import cn.lightsky.infiniteindicator.OnPageClickListener;
import cn.lightsky.infiniteindicator.Page;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirstFeelFragment extends Fragment implements HttpCallback, View.OnClickListener, OnPageClickListener, ViewPager.OnPageChangeListener {
    // Network
    private ElanApplication app = null;
    private HttpClient requester = null;

    // Analytics
    private FirebaseAnalytics analytics = null;

    // UI
    private RelativeLayout waitingLayout = null;
    private TextView waitingTimeView = null;

    private RelativeLayout estimateLayout = null;
    private TextView emptyView = null;

    private ArrayList<Page> photoItems = null;
    private InfiniteIndicator indicator;
    private TextView userDescView = null;
    private TextView userInfoView = null;
    private ImageView ratingImage1 = null;
    private ImageView ratingImage2 = null;
    private ImageView ratingImage3 = null;
    private ImageView ratingImage4 = null;
    private ImageView ratingImage5 = null;

    // Data
    private String appToken = "";
    /**
     * Star count of the last tap as a string from "1" to "5", sent with the rating; it stays "0"
     * until a star is tapped.
     */
    private String rating = "0";
    /**
     * Seconds left in the wait, parsed from aNextTime and decremented by countdownTask.
     */
    private int waitingSeconds = 0;
    /**
     * Kept so the next 3001 reply can stop the card's exit animation.
     */
    private YoYo.YoYoString animation = null;

    /**
     * Starts a 500 ms ZoomOutUp on the rating card and sends the rating at once, without waiting
     * for the animation to end. The uid is read from the tag set when the profile was shown.
     */
    private Runnable animationTask = new Runnable() {
        @Override
        public void run() {
            animation = YoYo.with(Techniques.ZoomOutUp).duration(500).repeat(0).playOn(estimateLayout);
            String uid = (String) userDescView.getTag();
            sendEstimate(uid, rating);
        }
    };

    /**
     * Decrements first, then either shows the formatted remaining time and schedules itself a
     * second later, or fetches again. For aNextTime "3", the first run makes it 2, one second
     * later it is 1, and a second after that it is 0, so the new fetch goes out about two seconds
     * after the reply.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            try {
                waitingSeconds--;
                if (waitingSeconds > 0) {
                    String remainTime = ElanUtils.getTimeFromSeconds(waitingSeconds);
                    waitingTimeView.setText(remainTime);
                    handler.postDelayed(countdownTask, 1000);
                } else {
                    requestEstimate();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    // Handler
    private final FirstFeelHandler handler = new FirstFeelHandler(this);

    /**
     * Reaches the fragment only through a WeakReference, so queued replies do not keep a discarded
     * fragment reachable; once it is collected, messages are dropped.
     */
    private static class FirstFeelHandler extends Handler {
        private final WeakReference<FirstFeelFragment> ref;

        public FirstFeelHandler(FirstFeelFragment fragment) {
            ref = new WeakReference<FirstFeelFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FirstFeelFragment fragment = ref.get();
            if (fragment != null) {
                fragment.handleResponse(msg);
            }
        }
    }

    /**
     * Only code 3001 is handled. When rsCode is "0", a non-null aNextTime selects the waiting view
     * and anything else selects the profile view. Any other rsCode only dismisses the loading
     * indicator and leaves the current views as they are.
     */
    private void handleResponse(Message msg) {
        switch (msg.what) {
            case 3001: {
                // 첫인상
                app.loadingDismiss();

                if (animation != null) {
                    // Ends the exit animation, if it is still running, before the card is shown
                    // again.
                    animation.stop(true);
                }

                String json = msg.getData().getString("data");

                try {
                    JSONObject obj = new JSONObject(json);
                    String result = obj.getString("rsCode");

                    if (result.equals("0")) {
                        if (!obj.isNull("aNextTime")) {    // 로딩 중
                            estimateLayout.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                            waitingLayout.setVisibility(View.VISIBLE);

                            // Shown raw until the first countdown tick replaces it with ElanUtils'
                            // formatted time.
                            String remainTime = obj.getString("aNextTime");
                            waitingTimeView.setText(remainTime);

                            // An empty value leaves the waiting screen with no countdown and no
                            // further fetch. A non-numeric value throws in Integer.valueOf and
                            // lands in the catch below.
                            if (remainTime.length() > 0) {
                                waitingSeconds = Integer.valueOf(remainTime);
                                // Cancels any countdown already queued, so two copies never tick
                                // at once, which would count down twice per second.
                                handler.removeCallbacks(countdownTask);
                                handler.post(countdownTask);
                            }
                        } else {    // 평가 준비 완료
                            waitingLayout.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                            estimateLayout.setVisibility(View.VISIBLE);

                            String uid = obj.getString("fuidx");
                            String nickname = obj.getString("nickname");
                            String gender = obj.getString("sex");
                            String age = obj.getString("age");
                            String info = obj.getString("info");

                            /* Profiles */
                            JSONArray arrays = obj.getJSONArray("aPhotoLists");

                            // The list is replaced rather than appended to, so the slider shows
                            // only the current profile's photos.
                            photoItems.clear();

                            for (int i = 0; i < arrays.length(); i++) {
                                JSONObject profile = arrays.getJSONObject(i);

                                String profileUrl = profile.getString("url");

                                // Entries with an empty url are skipped, so the slider may show
                                // fewer pages than the array holds.
                                if (profileUrl == null || profileUrl.length() == 0) {
                                    continue;
                                }

                                ImageItem image = new ImageItem();
                                image.setIdx(uid);
                                image.setUrl(profileUrl);

                                // Each page carries the profile's uid and names this fragment as
                                // its click listener; onPageClick does nothing with it.
                                Page item = new Page(uid, profileUrl, this);
                                photoItems.add(item);
                            }

                            // Hands the rebuilt list to the slider so it redraws its pages.
                            indicator.notifyDataChange(photoItems);

                            /* Gender */
                            String genderText = gender.equals("F") ? getString(R.string.gender_female) : getString(R.string.gender_male);

                            /* User desc */
                            String desc = String.format("%s (%s, %s)", nickname, genderText, age);
                            userDescView.setText(desc);
                            // The tag is the only place the uid is kept; animationTask reads it
                            // back when it sends the rating.
                            userDescView.setTag(uid);

                            /* User info */
                            userInfoView.setText(info);

                            /* Rating */
                            resetRatingStars();
                        }
                    }
                } catch (Exception ex) {
                    // Bad JSON, a missing key or a non-numeric wait time all end here and switch
                    // to the empty view.
                    ex.printStackTrace();

                    estimateLayout.setVisibility(View.GONE);
                    waitingLayout.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                break;
            }
        }
    }

    public void onFirstItemClick(ImageItem item) {

    }


    /**
     * The slider's page-change and page-click callbacks are wired in onCreateView, but they do
     * nothing.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageClick(int position, Page item) {

    }


    /**
     * Sends the rating in a body built by JsonRequests from the token, uid, rating and the fixed
     * "main" argument. The reply returns under code 3001 and is handled as the next profile or
     * wait time.
     */
    private void sendEstimate(String uid, String rating) {
        try {
            String url = String.format("%s%s", ApiUrls.getHost(getActivity()), getString(R.string.estimate_action_url));
            String params = JsonRequests.estimateAction(appToken, uid, rating, "main");

            requester.sendRequest(url, params, 3001);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_firstfeel, null);


        // Network
        app = ElanApplication.getInstance();
        // Read once per view creation and used by both the fetch and the rating requests.
        appToken = app.getAppToken();
        requester = new HttpClient(getActivity());
        requester.setOnHttpCallback(this);

        // Analytics
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.setCurrentScreen(getActivity(), "첫인상 평가", null);

        // UI
        waitingLayout = rootView.findViewById(R.id.layoutWating);
        waitingTimeView = rootView.findViewById(R.id.txtWatingTime);

        estimateLayout = rootView.findViewById(R.id.layoutEstimate);
        emptyView = rootView.findViewById(R.id.txtEmpty);

        /* Photo Slider */
        photoItems = new ArrayList<>();
        indicator = (InfiniteIndicator) rootView.findViewById(R.id.infinite_anim_circle);

        IndicatorConfiguration infiniteOptions = new IndicatorConfiguration.Builder()
                .imageLoader(new GlideImageLoader(ElanUtils.DPtoPixel(getActivity(), 300), 0)) // 이미지 로드 엔진
                .isAutoScroll(false)                // 자동 스크롤
                .isStopWhileTouch(true)                    // 터치 중에는 스크롤하지 않기
                .onPageChangeListener(this)                // 페이지가 변경되면 콜백됨
                .onPageClickListener(this)                // 페이지가 클릭되면 콜백됨
                .direction(0)                        // 스크롤 방향
                .position(IndicatorConfiguration.IndicatorPosition.Center_Bottom) // 페이지 인디케이터 위치
                .build();

        indicator.init(infiniteOptions);

        /* User desc */
        userDescView = rootView.findViewById(R.id.txtUserDesc1);

        /* User info */
        userInfoView = rootView.findViewById(R.id.txtUserInfo);

        /* Rating */
        ratingImage1 = (ImageView) rootView.findViewById(R.id.imgRating1);
        // Every star shares onClick, and the view id tells selectRating which star was tapped.
        ratingImage1.setOnClickListener(this);

        ratingImage2 = (ImageView) rootView.findViewById(R.id.imgRating2);
        ratingImage2.setOnClickListener(this);

        ratingImage3 = (ImageView) rootView.findViewById(R.id.imgRating3);
        ratingImage3.setOnClickListener(this);

        ratingImage4 = (ImageView) rootView.findViewById(R.id.imgRating4);
        ratingImage4.setOnClickListener(this);

        ratingImage5 = (ImageView) rootView.findViewById(R.id.imgRating5);
        ratingImage5.setOnClickListener(this);

        // The fetch is sent only after every view is looked up, because the reply handler writes
        // to them.
        requestEstimate();

        return rootView;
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

    /**
     * Stops the countdown and a pending rating with the view; onCreateView asks again.
     */
    @Override
    public void onDestroyView() {
        handler.removeCallbacks(countdownTask);
        handler.removeCallbacks(animationTask);
        super.onDestroyView();
    }

    /**
     * Called for each new profile, so the previous rating's filled, locked stars never carry over.
     */
    protected void resetRatingStars() {
        ratingImage1.setImageResource(R.drawable.icon_grade_off);
        ratingImage2.setImageResource(R.drawable.icon_grade_off);
        ratingImage3.setImageResource(R.drawable.icon_grade_off);
        ratingImage4.setImageResource(R.drawable.icon_grade_off);
        ratingImage5.setImageResource(R.drawable.icon_grade_off);

        ratingImage1.setEnabled(true);
        ratingImage2.setEnabled(true);
        ratingImage3.setEnabled(true);
        ratingImage4.setEnabled(true);
        ratingImage5.setEnabled(true);
    }

    protected void requestEstimate() {
        try {
            // Sends a GET to host + estimate path + "/" + token with an empty body; code 3001
            // routes the reply into handleResponse.
            String url = String.format("%s%s/%s", ApiUrls.getHost(getActivity()), getString(R.string.estimate_url), appToken);
            requester.sendGetRequest(url, "", 3001);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills stars 1 through n for the tapped star n; for example, the third star sets rating to
     * "3" and lights stars 1 to 3, while stars above n stay as resetRatingStars left them. All
     * five are then disabled, so a second tap cannot change the rating before the delayed send.
     */
    protected void selectRating(int resId) {
        switch (resId) {
            case R.id.imgRating1: {
                rating = "1";
                ratingImage1.setImageResource(R.drawable.icon_grade_on);
                break;
            }
            case R.id.imgRating2: {
                rating = "2";
                ratingImage1.setImageResource(R.drawable.icon_grade_on);
                ratingImage2.setImageResource(R.drawable.icon_grade_on);
                break;
            }
            case R.id.imgRating3: {
                rating = "3";
                ratingImage1.setImageResource(R.drawable.icon_grade_on);
                ratingImage2.setImageResource(R.drawable.icon_grade_on);
                ratingImage3.setImageResource(R.drawable.icon_grade_on);
                break;
            }
            case R.id.imgRating4: {
                rating = "4";
                ratingImage1.setImageResource(R.drawable.icon_grade_on);
                ratingImage2.setImageResource(R.drawable.icon_grade_on);
                ratingImage3.setImageResource(R.drawable.icon_grade_on);
                ratingImage4.setImageResource(R.drawable.icon_grade_on);
                break;
            }
            case R.id.imgRating5: {
                rating = "5";
                ratingImage1.setImageResource(R.drawable.icon_grade_on);
                ratingImage2.setImageResource(R.drawable.icon_grade_on);
                ratingImage3.setImageResource(R.drawable.icon_grade_on);
                ratingImage4.setImageResource(R.drawable.icon_grade_on);
                ratingImage5.setImageResource(R.drawable.icon_grade_on);
                break;
            }
        }

        ratingImage1.setEnabled(false);
        ratingImage2.setEnabled(false);
        ratingImage3.setEnabled(false);
        ratingImage4.setEnabled(false);
        ratingImage5.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        selectRating(id);

        // The loading indicator stays up through the delay and the request until handleResponse
        // dismisses it.
        app.loadingTask(getActivity());


        // The one-second delay keeps the chosen stars on screen before the card animates out;
        // onDestroyView cancels it if the view goes away first.
        handler.postDelayed(animationTask, 1000);
    }
}

/*
 * Shows one member's profile, the viewer's own or another user's, and runs the actions on it:
 * photos, a star rating, a four-bar chart, a chat request flow, blocking, and text or voice memos.
 * Each onStart fetches the profile through HttpClient. Every HTTP reply and the voice upload
 * result arrive as Messages on MessageHandler, and handleResult switches on the request code to
 * update views and fields. The profile reply sets the state that later actions read: nickname,
 * age, offerIdx, chatIdx, remainingSeconds and the indicator tag. A voice memo runs in a fixed
 * order: confirm dialog, permission check, recorder screen with request code 102,
 * onActivityResult, Firebase Storage upload, message 20200, then sendMemo.
 */
package net.melnetor.elan;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import cafe.adriel.androidaudiorecorder.AndroidAudioRecorder;
import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;

import cn.lightsky.infiniteindicator.InfiniteIndicator;
import cn.lightsky.infiniteindicator.IndicatorConfiguration;
import cn.lightsky.infiniteindicator.OnPageClickListener;
import cn.lightsky.infiniteindicator.Page;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends Activity implements HttpCallback, View.OnClickListener,
        ChatRequestListener, ElanDialogListener, OnPageClickListener,
        ViewPager.OnPageChangeListener {

    /**
     * Intent extra keys read in onCreate. KEY_PROFILE carries a boolean that is true for the
     * viewer's own profile, and KEY_UID carries the uid of the member to show.
     */
    public static String KEY_PROFILE = "KEY_PROFILE";
    public static String KEY_UID = "KEY_UID";

    private ElanApplication app = null;
    private HttpClient requester = null;
    private FirebaseAnalytics analytics = null;

    /**
     * Session token from ElanApplication, set in onCreate. It is sent with every request and
     * hashed into voice file names.
     */
    private String appToken = "";

    private ImageButton backButton = null;
    private TextView editButton = null;
    private ImageButton blockButton = null;
    private TextView nicknameText = null;
    private ImageButton memoButton = null;
    private ImageButton voiceMemoButton = null;

    private TextView descText = null;

    private TextView evaluationDescText = null;
    private TextView ratingText = null;
    private ImageView ratingStar1 = null;
    private ImageView ratingStar2 = null;
    private ImageView ratingStar3 = null;
    private ImageView ratingStar4 = null;
    private ImageView ratingStar5 = null;

    private RelativeLayout chatLayout = null;
    private LinearLayout chatState1Layout = null;
    private TextView nickState1Text = null;
    private Button reqChatButton = null;
    private LinearLayout chatState2Layout = null;
    private TextView nickState2Text = null;
    private TextView remainTimeText = null;
    private LinearLayout chatState3Layout = null;
    private TextView nickState3Text = null;
    private Button refuseButton = null;
    private Button acceptButton = null;
    private LinearLayout chatState4Layout = null;
    private TextView nickState4Text = null;
    private TextView retryTimeText = null;
    private LinearLayout chatState5Layout = null;
    private Button chatRoomButton = null;

    /**
     * Set once in onCreate from KEY_PROFILE. When true, the user-info URL uses 0 in place of
     * userUid, the reply is stored through app.setMyInfo, the block, chat and memo controls are
     * hidden, and the stars are disabled.
     */
    private boolean isOwnProfile = false;
    private String userUid = "";
    private String nickname = "";
    private String age = "";
    /**
     * offerIdx comes from the chat object of a profile reply and is sent back by sendChatResponse.
     * chatIdx comes only from a state 5 reply and opens the chat room. Both keep their last values
     * when a later reply leaves them out.
     */
    private String offerIdx = "";
    private String chatIdx = "";
    /**
     * Seconds left in chat state 2. It is loaded from endTime and decremented once a second by
     * countdownRunnable, and dropping below zero triggers a profile reload.
     */
    private int remainingSeconds = 0;

    /**
     * Photo URLs of the last profile reply, in reply order, with empty URLs left out. The whole
     * list is handed to ImageSliderActivity on a page click.
     */
    private ArrayList<String> photoUrls = new ArrayList<>();

    private ChatRequestDialog requestDialog = null;
    private ElanMessageDialog messageDialog = null;
    private MemoDialog memoDialog = null;

    private BarChart barChart = null;
    private InfiniteIndicator indicator = null;
    /**
     * Pages behind the indicator, rebuilt on each profile reply. The list is created in onCreate,
     * and handleResult needs it to exist before the first reply.
     */
    private ArrayList<Page> indicatorItems = null;

    /**
     * Path the recorder writes to. It is set just before recording so that onActivityResult can
     * find the file, and it stays empty until the first recording.
     */
    private String voiceFilePath = "";

    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it runs
     * messages on that thread's looper. Every reply is posted through it, so view updates happen
     * there.
     */
    private final MessageHandler handler = new MessageHandler(this);

    /**
     * Holds the activity only weakly, so the handler itself does not keep a finished activity in
     * memory. Messages that arrive after the activity is collected are dropped.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<ProfileActivity> activityRef;

        public MessageHandler(ProfileActivity activity) {
            activityRef = new WeakReference<ProfileActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ProfileActivity refActivity = activityRef.get();
            if (refActivity != null) {
                refActivity.handleResult(msg);
            }
        }
    }

    /**
     * Runs on the handler's thread for each reply. msg.what is the request code given to
     * HttpClient, or 20200 from uploadVoice. HTTP cases read the JSON text from the bundle key
     * "data" and treat rsCode "0" as success. A parse error lands in that case's catch, which only
     * prints a stack trace.
     */
    private void handleResult(Message msg) {

        JSONObject resultJson = null;

        switch (msg.what) {

            case ApiUrls.REQUEST_CODE_USER_INFO: {

                String data = msg.getData().getString("data");

                try {

                    JSONObject json = null;

                    json = new JSONObject(data);

                    String rsCode = json.getString("rsCode");
                    // On a failed user-info reply, the screen closes only when the server sent a
                    // message to show. Without a message it just returns and keeps the current
                    // views.
                    if (!rsCode.equals("0")) {

                        if (json.isNull("message") == false) {

                            Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        return;
                    }

                    // getString throws when a key is missing, so any absent field here skips the
                    // rest of this case, including photos, chat state and chart.
                    String gender = json.getString("sex");
                    String userAge = json.getString("age");
                    String birth = json.getString("birth");
                    String nick = json.getString("nickname");
                    String lat = json.getString("latitude");
                    String lng = json.getString("longitude");
                    String language = json.getString("language");
                    String country = json.getString("country");
                    String gmt = json.getString("gmt");
                    String lastDate = json.getString("last_date");
                    String description = json.getString("info");
                    String evaluation = json.getString("evaluation");
                    String evaluationFlag = "Y";

                    // Cached for the chat room, memo, block and request dialogs, which read these
                    // after the reply.
                    nickname = nick;
                    age = userAge;

                    // Member is filled only to hand the viewer's own data to app.setMyInfo further
                    // down.
                    Member member = new Member();
                    member.setNickname(nick);
                    member.setBirthDay(birth);
                    member.setAge(userAge);
                    member.setGender(gender);
                    member.setLatitude(lat);
                    member.setLongitude(lng);
                    member.setDescription(description);

                    // Cleared first because onStart reloads on every return to the screen; without
                    // this, pages would pile up across reloads.
                    photoUrls.clear();
                    if(indicatorItems.size() > 0){
                        indicatorItems.clear();
                    };

                    JSONArray photoArray = json.getJSONArray("photo");
                    for (int i = 0; i < photoArray.length(); i++) {

                        JSONObject photoObj = (JSONObject) photoArray.get(i);
                        String idx = photoObj.getString("idx");
                        String url = photoObj.getString("url");
                        String type = photoObj.getString("type");
                        String flag = photoObj.getString("flag");
                        // An entry with an empty url is skipped entirely. It reaches neither the
                        // slider list nor the indicator, even though its other fields were already
                        // read.
                        if (url.length() == 0) {
                            continue;
                        }

                        photoUrls.add(url);

                        PhotoInfo photoInfo = new PhotoInfo();
                        photoInfo.setIdx(idx);
                        photoInfo.setFirebaseUrl(url);
                        photoInfo.setPhotoType(type);
                        photoInfo.setFlag(flag);

                        member.addPhoto(photoInfo);

                        // The tag holds the type F photo. Opening the chat room reads it later for
                        // the profile url, which stays empty without one.
                        if (type.equals("F")) {
                            indicator.setTag(photoInfo);
                        }

                        Page page = new Page(idx, url, this);
                        indicatorItems.add(page);
                    }

                    // Pushes the rebuilt list to the indicator in one step after the loop.
                    indicator.notifyDataChange(indicatorItems);

                    if (isOwnProfile) {
                        app.setMyInfo(member);
                    }

                    // evaluation_flag stays "Y" when it is absent or null; only "N" takes the
                    // unrated branch below.
                    if (!json.isNull("evaluation_flag")) {
                        evaluationFlag = json.getString("evaluation_flag");
                    }

                    // A null evaluation becomes "0.0", so the float parse further down always gets
                    // a number string.
                    if (!json.isNull("evaluation")) {
                        evaluation = json.getString("evaluation");
                    } else {
                        evaluation = "0.0";
                    }

                    // Unlike the memo reply, this path writes any cherry value, negative or not.
                    if (!json.isNull("cherry")) {
                        String cherry = json.getString("cherry");
                        // Write Cherry
                        app.writePoint(cherry);
                    }

                    // All five chat panels are hidden first, so only the one matching this reply
                    // shows. With no chat object, or a state outside 1 to 5, none is visible.
                    chatState1Layout.setVisibility(View.GONE);
                    chatState2Layout.setVisibility(View.GONE);
                    chatState3Layout.setVisibility(View.GONE);
                    chatState4Layout.setVisibility(View.GONE);
                    chatState5Layout.setVisibility(View.GONE);

                    // Stops a countdown left from an earlier reply. Without this, a reload in
                    // state 2 would run two chains that both decrement remainingSeconds.
                    handler.removeCallbacks(countdownRunnable);

                    if (!json.isNull("chat")) {

                        JSONObject chatObj = json.getJSONObject("chat");

                        String chatState = chatObj.getString("state");
                        if (!chatObj.isNull("offer_idx")) {
                            offerIdx = chatObj.getString("offer_idx");
                        }

                        if (chatState.equals("1")) {

                            chatState1Layout.setVisibility(View.VISIBLE);

                        } else if (chatState.equals("2")) {

                            chatState2Layout.setVisibility(View.VISIBLE);

                            // endTime is read as whole seconds left. handler.post then starts the
                            // countdown on a later loop pass, beginning with that value.
                            remainingSeconds = chatObj.getInt("endTime");

                            String waiting = getString(R.string.msg_word_waiting);
                            nickState2Text.setText(waiting);

                            handler.post(countdownRunnable);

                        } else if (chatState.equals("3")) {

                            // msg_user_waiting and msg_user_refuse are format strings that take
                            // the nickname.
                            String state3Nick = String.format(getString(R.string.msg_user_waiting), nick);
                            nickState3Text.setText(state3Nick);

                            chatState3Layout.setVisibility(View.VISIBLE);

                        } else if (chatState.equals("4")) {

                            String state4Nick = String.format(getString(R.string.msg_user_refuse), nick);
                            nickState4Text.setText(state4Nick);

                            chatState4Layout.setVisibility(View.VISIBLE);

                        } else if (chatState.equals("5")) {

                            chatState5Layout.setVisibility(View.VISIBLE);

                            // chatIdx is set only here. If state 5 arrives without chat_idx, the
                            // chat room button uses the value from an earlier reply, or the empty
                            // string.
                            if (!chatObj.isNull("chat_idx")) {
                                chatIdx = chatObj.getString("chat_idx");
                            }
                        }
                    }

                    // Builds the heading as nick (gender, age). For example, nick "Sky", sex "F"
                    // and age "27" give "Sky (" + the gender_female text + ", 27)". Any sex other
                    // than "F" shows the male text.
                    String desc = String.format("%s (%s, %s)", nick, (gender.equals("F") ? getString(R.string.gender_female) : getString(R.string.gender_male)), userAge);
                    nicknameText.setText(desc);
                    // The selected state is what lets a TextView with marquee ellipsizing scroll;
                    // whether it actually scrolls is set in the layout.
                    nicknameText.setSelected(true);
                    descText.setText(description);

                    // Flag "N" shows the explanation text, a 0.0 rating, and all stars off and
                    // enabled, so the viewer can tap one.
                    if (evaluationFlag.equals("N")) {
                        evaluationDescText.setVisibility(View.VISIBLE);
                        ratingText.setText("0.0 / 5.0");
                        resetRatingStars();
                    } else {
                        evaluationDescText.setVisibility(View.GONE);

                        float ratingValue = 0;
                        if (evaluation != null) {
                            ratingValue = Float.valueOf(evaluation);
                        }

                        // Default-locale formatting can use a comma as the decimal sign; for
                        // example, 3.7 becomes "3,7 / 5.0" in such locales.
                        String rating = String.format(Locale.getDefault(), "%.1f / 5.0", ratingValue);
                        ratingText.setText(rating);

                        // The cast truncates, so 3.7 lights three stars. highlightRating also
                        // disables all five stars. Below 1.0 no branch runs, and the stars keep
                        // their earlier images and enabled state.
                        int evaluationRev = (int) ratingValue;

                        if (evaluationRev == 1) {
                            highlightRating(R.id.imgRating1);
                        } else if (evaluationRev == 2) {
                            highlightRating(R.id.imgRating2);
                        } else if (evaluationRev == 3) {
                            highlightRating(R.id.imgRating3);
                        } else if (evaluationRev == 4) {
                            highlightRating(R.id.imgRating4);
                        } else if (evaluationRev == 5) {
                            highlightRating(R.id.imgRating5);
                        }
                    }

                    // Runs after the branches above, so on an own profile the stars end up
                    // disabled even when resetRatingStars has just enabled them.
                    if (isOwnProfile) {
                        ratingStar1.setEnabled(false);
                        ratingStar2.setEnabled(false);
                        ratingStar3.setEnabled(false);
                        ratingStar4.setEnabled(false);
                        ratingStar5.setEnabled(false);
                    }

                    // birth is given a 00:00:00 time so that both arguments to
                    // ElanUtils.dayBetween carry a time part. totalDays is the day count it
                    // returns.
                    String currentDay = ElanUtils.getCurrentDateTime();

                    long totalDays = 0;

                    try {

                        totalDays = ElanUtils.dayBetween(String.format("%s 00:00:00", birth), currentDay);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }

                    // Chart values from the days since birth over 23, 28, 33 and 38 day cycles
                    double el1 = 100f * ((Math.sin(3.14 * ((totalDays / 23.0) * 2L))));

                    // Worked case for this 28-day value: 7 days gives 3.14 * (0.25 * 2) = 1.57,
                    // whose sine is about 1.0, so el2 is about 100. 14 days gives about 0, and 21
                    // days gives about -100.
                    double el2 = 100f * ((Math.sin(3.14 * ((totalDays / 28.0) * 2L))));

                    double el3 = 100f * ((Math.sin(3.14 * ((totalDays / 33.0) * 2L))));

                    double el4 = 100f * ((Math.sin(3.14 * ((totalDays / 38.0) * 2L))));

                    // Passes the signed values. The chart draws their absolute sizes, so -100 and
                    // 100 give the same bar.
                    drawEvaluationChart(el1, el2, el3, el4);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;
            }

            case ApiUrls.REQUEST_CODE_ESTIMATE_USER: {

                // Dismisses the loading indicator opened by sendEstimate before any parsing, so it
                // also closes when the reply is bad.
                app.loadingDismiss();

                String data = msg.getData().getString("data");

                try {

                    JSONObject json = null;

                    json = new JSONObject(data);

                    String rsCode = json.getString("rsCode");
                    if (!rsCode.equals("0")) {

                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String evaluation = json.getString("evaluation");

                    // 0.0 / 5.0
                    float ratingValue = Float.valueOf(evaluation);

                    // The text is set before the integer parse below, so it updates even when that
                    // parse fails.
                    String rating = String.format(Locale.getDefault(), "%.1f / 5.0", ratingValue);
                    ratingText.setText(rating);

                    // Integer.valueOf accepts only whole numbers. "4" lights four stars, while
                    // "3.5" throws into the catch and the star images stay unchanged.
                    int evaluationRev = Integer.valueOf(evaluation);

                    if (evaluationRev == 1) {
                        highlightRating(R.id.imgRating1);
                    } else if (evaluationRev == 2) {
                        highlightRating(R.id.imgRating2);
                    } else if (evaluationRev == 3) {
                        highlightRating(R.id.imgRating3);
                    } else if (evaluationRev == 4) {
                        highlightRating(R.id.imgRating4);
                    } else if (evaluationRev == 5) {
                        highlightRating(R.id.imgRating5);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;
            }

            case ApiUrls.REQUEST_CODE_USER_BLOCK_ADD: {

                String data = msg.getData().getString("data");

                try {

                    JSONObject json = new JSONObject(data);

                    String rsCode = json.getString("rsCode");
                    // Only success is handled. messageDialog exists at this point because
                    // sendBlock is called in this class only from its yes click. The dialog is
                    // switched to an OK dialog tagged MESSAGE_USER_BLOCK, and its OK click
                    // finishes the activity in elanDialogClickOk.
                    if (rsCode.equals("0")) {

                        messageDialog.setDialogType(ElanMessageDialog.ELAN_DIALOG_TYPE_OK);
                        messageDialog.setMessage(getString(R.string.msg_user_block_add));
                        messageDialog.setMessageNo(ElanMessageDialog.MESSAGE_USER_BLOCK);
                        messageDialog.show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;
            }

            case ApiUrls.REQUEST_CODE_CHAT_RESPONSE: {

                String data = msg.getData().getString("data");

                try {

                    resultJson = new JSONObject(data);

                    String rsCode = resultJson.getString("rsCode");
                    if (!rsCode.equals("0")) {
                        return;
                    }

                    // A chat_idx means the response opened a chat, so the room starts at once.
                    // Without one, the profile is reloaded to show whatever chat state the server
                    // now reports, for example after a refusal.
                    if (resultJson.isNull("chat_idx") == false) {

                        // This local shadows the field, so the field chatIdx is not updated here.
                        String chatIdx = resultJson.getString("chat_idx");

                        PhotoInfo photoInfo = (PhotoInfo) indicator.getTag();

                        MessageItem item = new MessageItem();

                        item.setIdx(chatIdx);
                        item.setProfileUrl(photoInfo.getFirebaseUrl());
                        item.setUid(userUid);
                        item.setNickname(nickname);
                        item.setAge(age);

                        Intent intent = new Intent(this, ChatActivity.class);
                        intent.putExtra(ChatActivity.KEY_ROOM, item);
                        startActivity(intent);

                    } else {
                        requestUserInfo();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;
            }

            case ApiUrls.REQUEST_CODE_MEMO_SEND: {

                String data = msg.getData().getString("data");

                try {

                    resultJson = new JSONObject(data);

                    // Success shows the done text. Any other rsCode shows the server's message,
                    // which must be present, or getString throws into the catch before the toast.
                    boolean isResponse = resultJson.getString("rsCode").equals("0");

                    Toast toast = isResponse ? Toast.makeText(this, this.getString(R.string.msg_send_done), Toast.LENGTH_SHORT) : Toast.makeText(this, resultJson.getString("message"), Toast.LENGTH_SHORT);
                    toast.show();

                    // Get Cherry
                    if (!resultJson.isNull("cherry")) {

                        String cherry = resultJson.getString("cherry");
                        // Integer.valueOf makes a non-integer cherry throw into the catch after
                        // the toast has shown. Only values of 0 or more are written.
                        int cherryValue = Integer.valueOf(cherry);
                        if (cherryValue >= 0) {

                            // Write Cherry
                            app.writePoint(cherry);
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;
            }

            // Posted by uploadVoice once the file is stored and its download URL is known. The URL
            // inside the PhotoInfo is what the memo sends.
            case 20200:

                try {

                    // Closes the upload progress that onActivityResult opened.
                    app.uploadingDismiss();

                    Bundle bundle = msg.getData();
                    String itemType = bundle.getString("ITEM_TYPE");
                    PhotoInfo photoInfo = (PhotoInfo) bundle.getSerializable("FILE_INFO");

                    String downUrl = photoInfo.getFirebaseUrl();

                    sendMemo(downUrl);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;
        }
    }

    /**
     * response is "Y" or "N" from the accept and refuse buttons. It is sent with offerIdx from the
     * last profile reply, so a chat object with offer_idx must already have been loaded for the
     * server to get a real offer.
     */
    private void sendChatResponse(String response) {

        try {

            String url = String.format("%s%s", ApiUrls.getHost(this), getString(R.string.chat_response));

            String postData = JsonRequests.responseChat(appToken, userUid, offerIdx, response);

            requester.sendRequest(url, postData, ApiUrls.REQUEST_CODE_CHAT_RESPONSE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The own profile asks for id 0 under the app token instead of userUid, as host + userInfo_url
     * + "/" + token + "/0". The reply comes back under REQUEST_CODE_USER_INFO. Callers are
     * onStart, the end of the countdown, the chat request dialog, and a chat response without
     * chat_idx.
     */
    private void requestUserInfo() {

        try {

            String host = ApiUrls.getHost(this);

            String url = "";

            if (isOwnProfile) {

                url = String.format("%s%s/%s/0", host, getString(R.string.userInfo_url), appToken);

            } else {

                url = String.format("%s%s/%s/%s", host, getString(R.string.userInfo_url), appToken, userUid);
            }

            String postData = "";

            requester.sendGetRequest(url, postData, ApiUrls.REQUEST_CODE_USER_INFO);


        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Opens the loading indicator that the REQUEST_CODE_ESTIMATE_USER case dismisses. It sends the
     * uid and the rating "1" to "5" together with the literal "profile".
     */
    private void sendEstimate(String uid, String rating) {

        try {

            app.loadingTask(this);

            String url = String.format("%s%s", ApiUrls.getHost(this), getString(R.string.estimate_action_url));

            String postData = JsonRequests.estimateAction(appToken, uid, rating, "profile");

            requester.sendRequest(url, postData, ApiUrls.REQUEST_CODE_ESTIMATE_USER);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs once per second on the handler's thread. With endTime 2 it shows 2, 1 and 0 over three
     * runs about a second apart. The run that drops the value to -1 reloads the profile instead of
     * posting again. A value already below zero skips the text and reloads at once.
     */
    private Runnable countdownRunnable = new Runnable() {

        @Override
        public void run() {

            try {

                if (remainingSeconds >= 0) {

                    String formatted = ElanUtils.getTimeFromSeconds(remainingSeconds);
                    remainTimeText.setText(formatted);
                }

                remainingSeconds--;

            } catch (Exception ex) {
                ex.printStackTrace();

            } finally {
                // The finally block picks the next step even when formatting throws, so an error
                // in one tick does not end the chain without a reload.
                if (remainingSeconds >= 0) {
                    handler.postDelayed(countdownRunnable, 1000);
                } else {
                    requestUserInfo();
                }
            }
        }
    };

    /**
     * Called when the chat request dialog confirms; reloading shows the chat state the server now
     * reports.
     */
    @Override
    public void ChatReqClickOk() {

        requestUserInfo();
    }

    /**
     * One messageDialog serves both blocking and voice mail. dialogNo is the message number set
     * just before it was shown, and it picks the branch.
     */
    @Override
    public void elanDialogClickYes(int dialogNo) {

        switch (dialogNo) {

            case ElanMessageDialog.MESSAGE_USER_BLOCK:
                sendBlock(userUid);
                break;

            case ElanMessageDialog.MESSAGE_VOICE_MAIL: {

                // Where runtime permissions apply, recording stops here until both permissions are
                // granted. The flow then starts again from the voice memo button.
                if (ElanUtils.isMarshmallow()) {

                    boolean accessWriteExternalStorage = checkRecordPermission();
                    if (accessWriteExternalStorage == false) {
                        return;
                    }
                }

                // The name is the MD5 of the app token plus the value of
                // ElanUtils.getCurrentToday(). Calls that return the same value reuse one path.
                String fileName = String.format("%s_%s", ElanUtils.getMd5Hash(appToken), ElanUtils.getCurrentToday());
                String localFilePath = String.format("%s%s", app.getElanCacheDir(), fileName);
                // Saved so that onActivityResult reads the same path the recorder writes to.
                voiceFilePath = localFilePath;

                int color = getResources().getColor(R.color.colorPrimaryDark);

                // Request code 102 must match the check in onActivityResult, which is where the
                // upload starts. setAutoStart(false) leaves starting the recording to the user on
                // the recorder screen.
                AndroidAudioRecorder.with(this)
                        .setFilePath(localFilePath)
                        .setColor(color)
                        .setRequestCode(102)
                        .setSource(AudioSource.MIC)
                        .setChannel(AudioChannel.STEREO)
                        .setSampleRate(AudioSampleRate.HZ_48000)
                        .setAutoStart(false)
                        .setKeepDisplayOn(true)
                        .record();

                break;
            }
        }
    }

    @Override
    public void elanDialogClickNo(int dialogNo) {

    }

    /**
     * Only the block-success dialog acts on OK: it closes the profile of the member just blocked.
     */
    @Override
    public void elanDialogClickOk(int dialogNo) {

        switch (dialogNo) {

            case ElanMessageDialog.MESSAGE_USER_BLOCK:
                finish();
                break;
        }
    }

    /**
     * Draws four bars from the signed values as absolute sizes, 0 to 100 each, at x positions 0 to
     * 3 labelled by ChartLabelFormatter. It is called on each profile reply and rebuilds axes,
     * legend and data every time.
     */
    protected void drawEvaluationChart(double el1, double el2, double el3, double el4) {

        double barValue1 = Math.abs(el1);
        double barValue2 = Math.abs(el2);
        double barValue3 = Math.abs(el3);
        double barValue4 = Math.abs(el4);

        // The axis values 0 to 3 index its four labels. Granularity 1 and label count 4 keep the
        // axis on whole positions.
        ChartLabelFormatter labelFormatter = new ChartLabelFormatter(barChart);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(4);
        xAxis.setValueFormatter(labelFormatter);
        xAxis.setDrawLabels(true);

        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setLabelCount(8, false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setLabelCount(8, false);
        rightAxis.setSpaceTop(15f);

        barChart.animateX(2500);

        Legend legend = barChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setForm(Legend.LegendForm.SQUARE);
        legend.setFormSize(9f);
        legend.setTextSize(11f);
        legend.setXEntrySpace(4f);

        ArrayList<BarEntry> values = new ArrayList<>();
        // The x positions must stay within 0 to 3, because the formatter has only four labels.
        values.add(new BarEntry(0, (float) barValue1));
        values.add(new BarEntry(1, (float) barValue2));
        values.add(new BarEntry(2, (float) barValue3));
        values.add(new BarEntry(3, (float) barValue4));

        BarDataSet set1 = new BarDataSet(values, getString(R.string.msg_bio_today));

        set1.setDrawIcons(false);

        int startColor1 = ContextCompat.getColor(this, android.R.color.holo_orange_light);
        int startColor2 = ContextCompat.getColor(this, android.R.color.holo_blue_light);
        int startColor3 = ContextCompat.getColor(this, android.R.color.holo_orange_light);
        int startColor4 = ContextCompat.getColor(this, android.R.color.holo_green_light);
        int endColor1 = ContextCompat.getColor(this, android.R.color.holo_red_light);
        int endColor2 = ContextCompat.getColor(this, android.R.color.holo_blue_dark);
        int endColor3 = ContextCompat.getColor(this, android.R.color.holo_purple);
        int endColor4 = ContextCompat.getColor(this, android.R.color.holo_green_dark);
        int endColor5 = ContextCompat.getColor(this, android.R.color.holo_red_dark);
        int endColor6 = ContextCompat.getColor(this, android.R.color.holo_orange_dark);

        // One color per bar in entry order: holo red light, holo blue light, holo purple, then
        // holo green dark.
        set1.setColors(endColor1, startColor2, endColor3, endColor4);

        ArrayList dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        // With bars one x unit apart, a width of 0.9 leaves a 0.1 gap between them.
        data.setBarWidth(0.9f);

        barChart.setData(data);

        // Set after setData so it applies to the data just attached. Labels are whole numbers
        // using DecimalFormat's default half-even rounding: 99.6 shows "100" and 2.5 shows "2". An
        // exact 0 shows no label.
        barChart.getBarData().setValueFormatter(new IValueFormatter() {

            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                if (value == 0)
                    return "";
                else
                    return new DecimalFormat("#").format(value);
            }
        });

        // Tells the chart its data changed and asks for a redraw, so a chart already on screen
        // does not keep showing the old bars.
        barChart.notifyDataSetChanged();
        barChart.invalidate();
    }

    /**
     * Uploads the file to Firebase Storage under the voice URL, naming it by its content MD5 and
     * its file name: a file n with hash h becomes h_n. On success it fetches the download URL,
     * attaches appToken and md5 metadata, and posts message 20200 carrying a PhotoInfo. Failures
     * dismiss the upload progress and show msg_error.
     */
    protected void uploadVoice(String itemType, String localFilePath) {

        try {

            File file = new File(localFilePath);

            final String fileMd5Hash = ElanUtils.getMD5fromFile(localFilePath);
            final String fileName = localFilePath.substring(localFilePath.lastIndexOf("/") + 1);

            PhotoInfo photoInfo = new PhotoInfo();
            photoInfo.setLocalFilePath(localFilePath);
            photoInfo.setFilename(fileName);
            photoInfo.setMd5hash(fileMd5Hash);

            final String firebaseVoiceUrl = getString(R.string.firebase_storage_voice);
            final String voiceStoreName = String.format(Locale.getDefault(), "%s_%s", fileMd5Hash, fileName);

            final StorageReference storageRef = FirebaseStorage.getInstance().getReferenceFromUrl(firebaseVoiceUrl).child(voiceStoreName);

            UploadTask uploadTask = storageRef.putFile(Uri.fromFile(file));

            // The continuation turns a finished upload into a download-URL request. On a failed
            // upload it returns null instead of a task.
            Task<Uri> urlTask = uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {

                @Override
                public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) {

                    if (!task.isSuccessful()) {
                        return null;
                    }

                    return storageRef.getDownloadUrl();
                }
            });

            urlTask.addOnCompleteListener(new OnCompleteListener<Uri>() {

                @Override
                public void onComplete(Task<Uri> task) {

                    if (task.isSuccessful()) {

                        Uri downloadUri = task.getResult();

                        String downUrl = downloadUri.toString();
                        // photoInfo is captured by this callback. Setting the URL here is what the
                        // 20200 case later reads and sends as the memo.
                        photoInfo.setFirebaseUrl(downUrl);

                        // Upload file data with its custom metadata
                        StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();

                        metadataBuilder.setCustomMetadata("appToken", appToken);
                        metadataBuilder.setCustomMetadata("md5", fileMd5Hash);

                        // Only ITEM_VOICE gets a content type; for other item types this update
                        // sets none.
                        if (itemType.equals("ITEM_VOICE")) {
                            metadataBuilder.setContentType("audio/voice");
                        }

                        StorageMetadata metadata = metadataBuilder.build();

                        // The metadata update is not awaited; the message below is posted whether
                        // or not the update succeeds.
                        storageRef.updateMetadata(metadata);

                        Bundle data = new Bundle();
                        data.putString("ITEM_TYPE", itemType);
                        data.putSerializable("FILE_INFO", photoInfo);

                        // Routes the result into handleResult's switch alongside the HTTP replies.
                        Message resultMessage = Message.obtain();
                        resultMessage.what = 20200;
                        resultMessage.setData(data);
                        handler.sendMessage(resultMessage);
                    } else {
                        app.uploadingDismiss();
                        Toast.makeText(ProfileActivity.this, getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            // An error while setting up the upload also dismisses the progress that
            // onActivityResult opened and shows msg_error.
            app.uploadingDismiss();
            Toast.makeText(this, getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns all five stars off and enables them again, ready for a new tap. It is called only in
     * the unrated case.
     */
    protected void resetRatingStars() {

        ratingStar1.setImageResource(R.drawable.icon_grade_off);
        ratingStar2.setImageResource(R.drawable.icon_grade_off);
        ratingStar3.setImageResource(R.drawable.icon_grade_off);
        ratingStar4.setImageResource(R.drawable.icon_grade_off);
        ratingStar5.setImageResource(R.drawable.icon_grade_off);

        ratingStar1.setEnabled(true);
        ratingStar2.setEnabled(true);
        ratingStar3.setEnabled(true);
        ratingStar4.setEnabled(true);
        ratingStar5.setEnabled(true);
    }

    /**
     * Reached from the block confirm dialog. The reply is handled under
     * REQUEST_CODE_USER_BLOCK_ADD.
     */
    protected void sendBlock(String uid) {

        try {

            String url = String.format("%s%s", ApiUrls.getHost(this), getString(R.string.userBlock_url));

            String postData = JsonRequests.addBlock(appToken, uid);

            requester.sendRequest(url, postData, ApiUrls.REQUEST_CODE_USER_BLOCK_ADD);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful recording with code 102 and a file on disk starts the upload. A
        // cancelled recorder, an empty path or a missing file does nothing.
        if (requestCode == 102 && resultCode == RESULT_OK) {

            if (voiceFilePath.length() > 0) {

                File tempFile = new File(voiceFilePath);
                if (tempFile.exists() == false) {
                    return;
                }

                Log.d("voice recording", voiceFilePath);

                // Upload voice
                app.uploadingTask(this);
                uploadVoice("ITEM_VOICE", voiceFilePath);
            }
        }
    }

    /**
     * Rating stars highlight first, which also disables them, and then send the rating, so each
     * tap sends at most one rating until the stars are enabled again.
     */
    @Override
    public void onClick(View view) {

        Dialog dialog = null;

        switch (view.getId()) {

            case R.id.btnRefuse:
                sendChatResponse("N");
                break;

            case R.id.btnAccept:
                sendChatResponse("Y");
                break;

            case R.id.btnChatRoom: {

                // Reads the type F photo tag from the last profile load, if there was one, and
                // chatIdx from a state 5 reply.
                PhotoInfo photoInfo = (PhotoInfo) indicator.getTag();

                MessageItem item = new MessageItem();

                item.setIdx(chatIdx);
                item.setProfileUrl(photoInfo == null ? "" : photoInfo.getFirebaseUrl());
                item.setUid(userUid);
                item.setNickname(nickname);
                item.setAge(age);

                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra(ChatActivity.KEY_ROOM, item);
                startActivity(intent);
            }
            break;

            // The voice memo and block buttons share messageDialog. Each click sets the message
            // number and text before showing, and that number picks the branch in
            // elanDialogClickYes. A dialog that is already showing is not shown again, but its
            // fields still change.
            case R.id.btnVoiceMemo: {

                if (messageDialog == null) {
                    messageDialog = new ElanMessageDialog(this);
                    messageDialog.setDialogType(ElanMessageDialog.ELAN_DIALOG_TYPE_CONFIRM);
                    messageDialog.setListener(this);
                }

                messageDialog.setMessageNo(ElanMessageDialog.MESSAGE_VOICE_MAIL);
                String message = this.getString(R.string.msg_send_voice_memo);
                messageDialog.setMessage(message);

                if (!messageDialog.isShowing()) {

                    dialog = messageDialog;
                    dialog.show();
                }
            }
            break;

            // The memo and chat request dialogs are created once and reused. Each is refreshed
            // with the current nickname and uid before it is shown.
            case R.id.btnMemo: {

                if (memoDialog == null) {
                    memoDialog = new MemoDialog(this);
                }

                memoDialog.setNickname(nickname);
                memoDialog.setUid(userUid);

                if (!memoDialog.isShowing()) {

                    dialog = memoDialog;
                    dialog.show();
                }
            }
            break;

            case R.id.btnReqChat: {

                if (requestDialog == null) {
                    requestDialog = new ChatRequestDialog(this);
                    requestDialog.setListener(this);
                }

                requestDialog.setNickname(nickname);
                requestDialog.setUid(userUid);

                if (!requestDialog.isShowing()) {

                    dialog = requestDialog;
                    dialog.show();
                }
            }
            break;

            case R.id.btnBlock: {

                if (messageDialog == null) {
                    messageDialog = new ElanMessageDialog(this);
                    messageDialog.setDialogType(ElanMessageDialog.ELAN_DIALOG_TYPE_CONFIRM);
                    messageDialog.setListener(this);
                }

                messageDialog.setMessageNo(ElanMessageDialog.MESSAGE_USER_BLOCK);
                String message = String.format(this.getString(R.string.msg_user_block), nickname);
                messageDialog.setMessage(message);

                if (!messageDialog.isShowing()) {

                    dialog = messageDialog;
                    dialog.show();
                }
            }
            break;

            case R.id.imgRating1:
                highlightRating(view.getId());
                sendEstimate(userUid, "1");
                break;

            case R.id.imgRating2:
                highlightRating(view.getId());
                sendEstimate(userUid, "2");
                break;

            case R.id.imgRating3:
                highlightRating(view.getId());
                sendEstimate(userUid, "3");
                break;

            case R.id.imgRating4:
                highlightRating(view.getId());
                sendEstimate(userUid, "4");
                break;

            case R.id.imgRating5:
                highlightRating(view.getId());
                sendEstimate(userUid, "5");
                break;

            case R.id.txtEdit: {

                Intent intent = new Intent(this, ProfileEditActivity.class);
                startActivity(intent);
            }
            break;

            case R.id.btnBack:
                finish();
                break;
        }
    }

    /**
     * Sends the uploaded voice file's download URL as a memo to the shown user. The reply is
     * handled under REQUEST_CODE_MEMO_SEND.
     */
    protected void sendMemo(String url) {

        try {

            String memoUrl = String.format("%s%s", ApiUrls.getHost(this), getString(R.string.memo_send_url));

            String postData = JsonRequests.sendMemo(appToken, userUid, url, "N", "V");

            requester.sendRequest(memoUrl, postData, ApiUrls.REQUEST_CODE_MEMO_SEND);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only wires views and reads the intent. Profile data is fetched in onStart, which runs after
     * this and again whenever the activity returns to view, for example after ProfileEditActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        app = ElanApplication.getInstance();

        appToken = app.getAppToken();

        requester = new HttpClient(this);
        requester.setOnHttpCallback(this);

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "프로필", null);

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        editButton = findViewById(R.id.txtEdit);
        editButton.setOnClickListener(this);

        blockButton = findViewById(R.id.btnBlock);
        blockButton.setOnClickListener(this);

        nicknameText = findViewById(R.id.txtNickname);

        memoButton = findViewById(R.id.btnMemo);
        memoButton.setOnClickListener(this);

        voiceMemoButton = findViewById(R.id.btnVoiceMemo);
        voiceMemoButton.setOnClickListener(this);

        descText = findViewById(R.id.txtDesc);

        // Must exist before the first reply reaches handleResult, which clears and refills it.
        indicatorItems = new ArrayList<>();

        indicator = findViewById(R.id.infinite_anim_circle);
        int width = FileUtil.getScreenWidth();

        // Pages scroll only by hand. A page click opens the full-size slider through onPageClick,
        // and the image loader is sized to the screen width.
        IndicatorConfiguration options = new IndicatorConfiguration.Builder()
                .imageLoader(new ImageLoader(width, 0))
                .isAutoScroll(false)
                .isStopWhileTouch(true)
                .onPageChangeListener(this)
                .onPageClickListener(this)
                .direction(0)
                .position(IndicatorConfiguration.IndicatorPosition.Center_Bottom)
                .build();

        indicator.init(options);

        barChart = (BarChart) findViewById(R.id.lineChart);

        barChart.setDrawGridBackground(false);
        // The chart is display-only: touch, pinch zoom and scaling are all off.
        barChart.setTouchEnabled(false);
        barChart.setDrawBorders(true);

        barChart.getDescription().setEnabled(false);

        barChart.setPinchZoom(false);
        barChart.setScaleEnabled(false);

        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(true);

        barChart.setHighlightFullBarEnabled(false);

        barChart.setFitBars(true);

        evaluationDescText = findViewById(R.id.txtEvaDes);

        ratingText = findViewById(R.id.txtRating);

        ratingStar1 = findViewById(R.id.imgRating1);
        ratingStar1.setOnClickListener(this);

        ratingStar2 = findViewById(R.id.imgRating2);
        ratingStar2.setOnClickListener(this);

        ratingStar3 = findViewById(R.id.imgRating3);
        ratingStar3.setOnClickListener(this);

        ratingStar4 = findViewById(R.id.imgRating4);
        ratingStar4.setOnClickListener(this);

        ratingStar5 = findViewById(R.id.imgRating5);
        ratingStar5.setOnClickListener(this);

        chatLayout = findViewById(R.id.layoutChat);

        chatState1Layout = findViewById(R.id.chatState1);
        nickState1Text = findViewById(R.id.txtNickState1);

        reqChatButton = findViewById(R.id.btnReqChat);
        reqChatButton.setOnClickListener(this);

        chatState2Layout = findViewById(R.id.chatState2);
        nickState2Text = findViewById(R.id.txtNickState2);
        remainTimeText = findViewById(R.id.txtRemainTime);

        chatState3Layout = findViewById(R.id.chatState3);
        nickState3Text = findViewById(R.id.txtNickState3);

        refuseButton = findViewById(R.id.btnRefuse);
        refuseButton.setOnClickListener(this);

        acceptButton = findViewById(R.id.btnAccept);
        acceptButton.setOnClickListener(this);

        chatState4Layout = findViewById(R.id.chatState4);
        nickState4Text = findViewById(R.id.txtNickState4);
        retryTimeText = findViewById(R.id.txtRetryTime);

        chatState5Layout = findViewById(R.id.chatState5);

        chatRoomButton = findViewById(R.id.btnChatRoom);
        chatRoomButton.setOnClickListener(this);

        Intent intent = getIntent();

        isOwnProfile = intent.getBooleanExtra(ProfileActivity.KEY_PROFILE, false);
        // getStringExtra gives null when KEY_UID is absent. requestUserInfo does not use userUid
        // on the own-profile branch.
        userUid = intent.getStringExtra(ProfileActivity.KEY_UID);

        // An own profile shows the edit link and hides the block, chat and memo controls. The
        // stars stay visible but are disabled once data arrives.
        if (isOwnProfile) {
            editButton.setVisibility(View.VISIBLE);
            blockButton.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);
            memoButton.setVisibility(View.GONE);
            voiceMemoButton.setVisibility(View.GONE);

        } else {
            editButton.setVisibility(View.GONE);
            blockButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onJsonResult_HTTP(String result, int what) {

        Message m = handler.obtainMessage();
        m.what = what;

        Bundle data = new Bundle();
        data.putString("data", result);

        m.setData(data);
        handler.sendMessage(m);
    }

    @Override
    public void onPageClick(int position, Page page) {

        Intent intent = new Intent(this, ImageSliderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putStringArrayListExtra(ImageSliderActivity.KEY_IMAGES, photoUrls);
        startActivity(intent);
        overridePendingTransition(R.anim.animation_slide_in_left, R.anim.animation_slide_out_left);
    }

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
    protected void onStart() {
        super.onStart();

        requestUserInfo();
    }

    /**
     * Returns true only when both microphone and storage are granted. Otherwise it asks for them
     * with code 1001, after a toast unless a rationale is due for both. It then returns false, so
     * recording waits for another tap.
     */
    protected boolean checkRecordPermission() {

        int microphone = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        if (microphone == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) &&
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            String[] permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};

            ActivityCompat.requestPermissions(this, permissions, 1001);

        } else {

            Toast.makeText(this, getString(R.string.msg_voice_permission), Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
        }

        return false;
    }

    /**
     * Turns on stars 1 through the given one and disables all five, whatever the id. An id that is
     * not a star changes no image but still disables them. Stars above the chosen one keep their
     * current image.
     */
    protected void highlightRating(int starViewId) {

        switch (starViewId) {

            case R.id.imgRating1:
                ratingStar1.setImageResource(R.drawable.icon_grade_on);
                break;

            case R.id.imgRating2:
                ratingStar1.setImageResource(R.drawable.icon_grade_on);
                ratingStar2.setImageResource(R.drawable.icon_grade_on);
                break;

            case R.id.imgRating3:
                ratingStar1.setImageResource(R.drawable.icon_grade_on);
                ratingStar2.setImageResource(R.drawable.icon_grade_on);
                ratingStar3.setImageResource(R.drawable.icon_grade_on);
                break;

            case R.id.imgRating4:
                ratingStar1.setImageResource(R.drawable.icon_grade_on);
                ratingStar2.setImageResource(R.drawable.icon_grade_on);
                ratingStar3.setImageResource(R.drawable.icon_grade_on);
                ratingStar4.setImageResource(R.drawable.icon_grade_on);
                break;

            case R.id.imgRating5:
                ratingStar1.setImageResource(R.drawable.icon_grade_on);
                ratingStar2.setImageResource(R.drawable.icon_grade_on);
                ratingStar3.setImageResource(R.drawable.icon_grade_on);
                ratingStar4.setImageResource(R.drawable.icon_grade_on);
                ratingStar5.setImageResource(R.drawable.icon_grade_on);
                break;
        }

        ratingStar1.setEnabled(false);
        ratingStar2.setEnabled(false);
        ratingStar3.setEnabled(false);
        ratingStar4.setEnabled(false);
        ratingStar5.setEnabled(false);
    }

    /**
     * An inner class rather than a static one, so its labels can call the activity's getString
     * when it is created. drawEvaluationChart makes a new one on each draw.
     */
    public class ChartLabelFormatter implements IAxisValueFormatter {

        /**
         * Four labels for x positions 0 to 3, in the same order as the bars.
         */
        protected String[] labels = new String[]{
                getString(R.string.msg_body),
                getString(R.string.msg_sensitive),
                getString(R.string.msg_knowledge),
                getString(R.string.msg_acknowledge)
        };

        private com.github.mikephil.charting.charts.BarLineChartBase<?> chart;

        public ChartLabelFormatter(com.github.mikephil.charting.charts.BarLineChartBase<?> chart) {

            this.chart = chart;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            // "value" represents the position of the label on the axis
            return labels[(int) value];
        }
    }

}

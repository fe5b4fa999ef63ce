/*
 * Runs a single chat room screen. The room's messages sit in ChatListAdapter and its local
 * database, are fetched from the server one second after start, and are refreshed by local
 * broadcasts for received, read and outgoing messages. Each HTTP reply, finished upload and link
 * preview becomes a handler Message, which handleResponse dispatches by its what code on the main
 * thread. Outgoing text and uploaded media are tagged with a transaction key and kept in
 * pendingMessages until the send reply echoes that key, or until retryRunnable marks them failed
 * after ten seconds.
 */
package net.melnetor.elan;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cafe.adriel.androidaudiorecorder.AndroidAudioRecorder;
import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;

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
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the listener for every callback source it creates: HttpClient through
 * setOnHttpCallback, the buttons through setOnClickListener, ChatListAdapter through its
 * constructor, AttachDialog, and ElanMessageDialog through setListener.
 */
public class ChatActivity extends Activity implements HttpCallback, View.OnClickListener, ChatEventListener, AttachDialogListener, ElanDialogListener
{
    /**
     * Intent extra keys read in onCreate. KEY_ROOM carries the serialized MessageItem.
     * KEY_BACK_STACK decides in onBackPressed between a normal back ("0", also the default when
     * the extra is absent) and a restart through LogoActivity.
     */
    public static final String KEY_ROOM = "KEY_ROOM";
    public static final String KEY_BACK_STACK = "BACK_STACK";

    /**
     * Upload kinds passed to uploadFile and returned under ITEM_TYPE in the 20200 handler message.
     * There they pick the content type, and for a map they make the content a JSON text instead of
     * a bare URL.
     */
    public static final String ITEM_PHOTO = "ITEM_PHOTO";
    public static final String ITEM_VOICE = "ITEM_VOICE";
    public static final String ITEM_MAP   = "ITEM_MAP";
    /**
     * Byte limit checked before camera and gallery uploads: 20 × 1024 × 1024 = 20971520. Voice and
     * map files are not checked against it.
     */
    public static final long MAX_FILE_SIZE = 20971520;      // 20Mbyte

    private ElanApplication app = null;
    private HttpClient httpClient = null;
    private FirebaseAnalytics analytics = null;
    /**
     * Read once in onCreate. It goes into every server request path or body, the MD5-based local
     * file names, and the upload metadata.
     */
    private String appToken = "";

    private ImageButton backButton = null;
    private TextView titleView = null;
    private ImageButton blockButton = null;
    private ImageButton exitButton = null;
    private ImageButton attachButton = null;
    private EditText inputField = null;
    private Button sendButton = null;
    private ChatListAdapter chatAdapter = null;
    private ListView listView = null;
    private MessageItem room = null;
    /**
     * Messages sent but not yet confirmed. The REQUEST_CODE_CHAT_SEND case removes one when the
     * transaction key matches, and retryRunnable removes one when it times out.
     */
    private ArrayList<ChatMessage> pendingMessages = new ArrayList<>();
    private Member userInfo = null;
    private AttachDialog attachMenu = null;
    private PictureMenu galleryPicker = null;
    /**
     * Camera output target, set when the camera intent is built and read back when request 100
     * returns.
     */
    private File imageFile = null;
    /**
     * True while retryRunnable is queued to run again. Callers check it so they do not start a
     * second copy of the retry loop.
     */
    private boolean retryScheduled = false;
    private ElanMessageDialog elanDialog = null;
    /**
     * Recording target for request 102. It stays empty until a recording is started, and the
     * result branch checks both its length and that the file exists.
     */
    private String voiceFilePath = "";
    /**
     * Built up across two steps: latitude and longitude from the map result (request 103), then
     * the storage URL in the 20200 case, before being sent as the map message content. The same
     * object is reused for every map send.
     */
    private JSONObject mapJson = new JSONObject();
    private String backStack = "";

    /**
     * Posted once from onCreate with a one-second delay, and removed in onDestroy if it has not
     * run yet.
     */
    private Runnable loadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            loadMessages(room.getIdx());
        }
    };

    /**
     * Reloads the adapter each time the screen turns on. It is registered with plain
     * registerReceiver because ACTION_SCREEN_ON is a system broadcast.
     */
    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    Log.d("ChatActivity", "SCREEN ON");
                    if (chatAdapter != null) {
                        chatAdapter.reload();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * On MSG_RECV, a message for this room reloads the list and reports that one message index as
     * read right away. A message for another room is shown as a notification instead.
     */
    private BroadcastReceiver msgRecvReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {
                if (intent.getAction().equals("MSG_RECV")) {
                    String topic = intent.getStringExtra("CHAT_TOPIC");
                    ChatMessage chatMsg = (ChatMessage)intent.getParcelableExtra("CHAT_MSG");

                    // room.getIdx() is a string, so it is parsed as a long to compare with the
                    // message's room index. A parse failure or a missing extra throws, and the
                    // catch below logs it.
                    if (Long.valueOf(room.getIdx()).longValue() == chatMsg.getRoomIdx()) {
                        if (chatAdapter != null) {
                            chatAdapter.reload();
                        }

                        JSONArray array = new JSONArray();
                        array.put(chatMsg.getMsgIdx());

                        markMessagesRead(Long.valueOf(room.getIdx()), array);
                    }
                    else {
                        ElanUtils.notifyUserTextChat(ChatActivity.this, chatMsg.getFromNick(), chatMsg);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * For MSG_READ the CHAT_MSG extra is the room index as a string, not a ChatMessage. Only a
     * read event for this room reloads the list.
     */
    private BroadcastReceiver msgReadReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {
                if (intent.getAction().equals("MSG_READ")) {
                    String topic = intent.getStringExtra("CHAT_TOPIC");
                    String roomIdx = intent.getStringExtra("CHAT_MSG");

                    if (room.getIdx().equals(roomIdx)) {
                        if (chatAdapter != null) {
                            chatAdapter.reload();
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Uses the same room test as msgRecvReceiver, but for MSG_OUT, and sends no read report for
     * messages of this room.
     */
    private BroadcastReceiver msgOutReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {
                if (intent.getAction().equals("MSG_OUT")) {
                    String topic = intent.getStringExtra("CHAT_TOPIC");
                    ChatMessage chatMsg = (ChatMessage)intent.getParcelableExtra("CHAT_MSG");

                    if (Long.valueOf(room.getIdx()).longValue() == chatMsg.getRoomIdx()) {
                        if (chatAdapter != null) {
                            chatAdapter.reload();
                        }
                    }
                    else {
                        ElanUtils.notifyUserTextChat(ChatActivity.this, chatMsg.getFromNick(), chatMsg);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Repeats every second while pendingMessages is not empty. Elapsed time runs from the
     * message's date and time lines, which a resend resets, to now. The first message past 10000
     * ms is marked MSG_SEND_FAIL, saved, and dropped from the list. Example: a message stamped 11
     * seconds ago gives 11000 ms and fails; one stamped 6 seconds ago gives 6000 ms and waits for
     * a later tick.
     */
    private Runnable retryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try {
                for (int i = 0; i < pendingMessages.size(); i++) {
                    ChatMessage message = pendingMessages.get(i);
                    String cdate = ElanUtils.getCurrentDate();
                    String ctime = ElanUtils.getCurrentTime();

                    long cmillis = ElanUtils.getMillisFromDate(cdate,ctime);
                    long mmillis = ElanUtils.getMillisFromDate(message.getDateLine(), message.getTimeLine());

                    long timeLapsed = cmillis - mmillis;
                    if (timeLapsed > 10000) {
                        message.setSendFlag(ChatMessage.MSG_SEND_FAIL);
                        chatAdapter.updateDB(message);
                        chatAdapter.notifyDataSetChanged();
                        // Only one message is failed per tick. Removing it shifts the later
                        // elements, so the scan stops here instead of going on with a stale index.
                        pendingMessages.remove(message);
                        break;
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (pendingMessages.size() > 0) {
                    retryScheduled = true;
                    handler.postDelayed(retryRunnable, 1000);
                }
                else {
                    retryScheduled = false;
                }
            }
        }
    };

    /**
     * Holds the activity weakly, so messages still queued do not keep a destroyed activity
     * reachable. A message that arrives after the activity has been collected is dropped.
     */
    private class MessageHandler extends Handler
    {
        private final WeakReference<ChatActivity> activityReference;

        public MessageHandler(ChatActivity activity)
        {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            ChatActivity activity = activityReference.get();
            if (activity != null) {
                activity.handleResponse(msg);
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper. HTTP callbacks, Firebase listeners and the preview thread all reach UI code through
     * it.
     */
    private final MessageHandler handler = new MessageHandler(this);

    /**
     * Binds the views first and then needs a room from the intent. Without one, a toast is shown
     * and setup stops, leaving room and chatAdapter null. With a room, it clears the room's
     * notification, builds the adapter, registers the receivers, reloads the list and schedules
     * the server load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        app = ElanApplication.getInstance();
        appToken = app.getAppToken();

        // initialize the http client
        httpClient = new HttpClient(this);
        httpClient.setOnHttpCallback(this);

        // firebase analystics
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "\ucc44\ud305\ubc29", null);

        backButton = (ImageButton)findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        titleView = (TextView)findViewById(R.id.txtTitle);

        blockButton = (ImageButton)findViewById(R.id.btnBlock);
        blockButton.setOnClickListener(this);

        exitButton = (ImageButton)findViewById(R.id.btnExit);
        exitButton.setOnClickListener(this);

        attachButton = (ImageButton)findViewById(R.id.btnAttach);
        attachButton.setOnClickListener(this);

        inputField = (EditText)findViewById(R.id.edtInput);

        sendButton = (Button)findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);

        if (getIntent() == null) {
            Toast.makeText(this, getString(R.string.msg_no_room), Toast.LENGTH_SHORT).show();
            return;
        }

        userInfo = app.getMyInfo();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            room = (MessageItem)extras.getSerializable(KEY_ROOM);
            // A missing back-stack extra becomes "0", which onBackPressed treats as a normal back.
            backStack = extras.getString(KEY_BACK_STACK, "0");
        }

        if (room == null) {
            Toast.makeText(this, getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // clear notification
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification whose id is the room index parsed as an int, so the index must
        // fit in an int here.
        notificationManager.cancel(Integer.valueOf(room.getIdx()).intValue());

        // Title format: nickname followed by age in parentheses, so a nickname Ann with age 25
        // shows as "Ann(25)".
        String title = String.format("%s(%s)", room.getNickname(), room.getAge());
        titleView.setText(title);
        // A TextView only runs a marquee while it is selected, so this lets long titles scroll if
        // the layout turns marquee on.
        titleView.setSelected(true);

        chatAdapter = new ChatListAdapter(this, android.R.layout.list_content, room.getIdx(), this);

        listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(chatAdapter);
        // ALWAYS_SCROLL keeps the list at its newest item whenever the data set changes, including
        // after each local add.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        startBroadcastReceiver();

        chatAdapter.reload();

        // message loading
        handler.postDelayed(loadRunnable, 1000);
    }

    /**
     * Removes queued runnables so neither the message load nor the retry loop fires after
     * destruction. It also clears the application's running flag that onResume set.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        handler.removeCallbacks(loadRunnable);
        handler.removeCallbacks(retryRunnable);
        app.setChatActivityRunning(false);

        // A single try covers all four unregistrations. If one throws, the rest are skipped; for
        // example, when onCreate returned early, no receiver was registered, so the first call
        // throws.
        try {
            unregisterReceiver(msgRecvReceiver);
            unregisterReceiver(msgReadReceiver);
            unregisterReceiver(msgOutReceiver);
            unregisterReceiver(screenOnReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the application's running flag on every resume. It asks the server for the user's
     * profile only while userInfo is still null; the reply fills userInfo in handleResponse.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        app.setChatActivityRunning(true);

        if (userInfo == null) {
            requestUserInfo();
        }
    }

    /**
     * Wraps each HTTP reply in a handler message, with the request code as what and the body under
     * "data", so parsing runs on the main thread. Read reports use code 0, which handleResponse
     * has no case for.
     */
    @Override
    public void onJsonResult_HTTP(String response, int apiNo)
    {
        Message msg = handler.obtainMessage();
        msg.what = apiNo;

        Bundle bundle = new Bundle();
        bundle.putString("data", response);
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    /**
     * Gathers the non-empty photo URLs of every message on the same side as the tapped one, in
     * list order, and opens them in ImageSliderActivity. The url argument is not used, and nothing
     * opens when no photo is found.
     */
    @Override
    public void onClickImage(String url, int alignType)
    {
        ArrayList<String> imageList  = new ArrayList<>();

        for (int i = 0; i < chatAdapter.getCount(); i++) {
            ChatMessage msg = chatAdapter.getItem(i);

            int alignMe = msg.getAlignType();
            String type = msg.getContentType();

            if (alignType == alignMe) {
                if (type.equals(ChatMessage.CONTENT_TYPE_PHOTO)) {
                    String imgUrl = msg.getContent();
                    if (imgUrl.length() > 0) {
                        imageList.add(imgUrl);
                    }
                }
            }
        }

        if (imageList.size() > 0) {
            Intent intent = new Intent(this, ImageSliderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putStringArrayListExtra(ImageSliderActivity.KEY_IMAGES, imageList);
            startActivity(intent);
            overridePendingTransition(R.anim.animation_slide_in_left, R.anim.animation_slide_out_left);
        }
    }

    /**
     * Opens the profile screen for the given uid; the NEW_TASK flag is added to the launch.
     */
    @Override
    public void onClickProfile(String uid)
    {
        Intent intent= new Intent(this, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ProfileActivity.KEY_UID, uid);
        startActivity(intent);
    }

    /**
     * Re-stamps the message with the current date and time, which restarts retryRunnable's
     * ten-second window. It then resends under the old transaction key, so the reply can still
     * match the message once it is back in pendingMessages.
     */
    @Override
    public void onClickReSend(ChatMessage message)
    {
        try {
            // resend
            message.setSendFlag(ChatMessage.MSG_SENDING);
            message.setDateLine(ElanUtils.getCurrentDate());
            message.setTimeLine(ElanUtils.getCurrentTime());
            chatAdapter.notifyDataSetChanged();

            sendChatMessage(message.getContentType(), message.getContent(), message.getTransactionKey());

            pendingMessages.add(message);
            // retryScheduled is not set here; retryRunnable sets it itself when it posts its next
            // run.
            if (!retryScheduled) {
                handler.postDelayed(retryRunnable, 1000);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the failed message from the adapter only; no server request is made.
     */
    @Override
    public void onClickCancelSend(ChatMessage message)
    {
        try {
            chatAdapter.remove(message);
            chatAdapter.notifyDataSetChanged();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the adapter for a message it reports as timed out. The message joins
     * pendingMessages, so retryRunnable fails it once ten seconds have passed since its stamp.
     */
    @Override
    public void onTimeOut(ChatMessage message)
    {
        try {
            pendingMessages.add(message);
            if (!retryScheduled) {
                handler.postDelayed(retryRunnable, 1000);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns an attach menu choice into an activity launch. Request codes 100 (camera), 101
     * (gallery), 102 (voice) and 103 (map) pick the branch in onActivityResult. The voice choice
     * starts its recorder itself and returns early, and any other value does nothing.
     */
    @Override
    public void attachDialog(int callType)
    {
        Intent intent = null;
        int requestCode = 0;

        switch (callType)
        {
            case AttachDialog.ATTACH_GALLERY:    // gallery
                if (galleryPicker == null) {
                    galleryPicker = new PictureMenu(this);
                }
                intent = galleryPicker.pickGallery();
                requestCode = 101;
                break;

            case AttachDialog.ATTACH_CAMERA:    // camera
                // The photo name joins the MD5 hash of the token and getCurrentToday() with an
                // underscore, and sits under the application's cache directory.
                String imgName = String.format("%s_%s", ElanUtils.getMd5Hash(appToken), ElanUtils.getCurrentToday());
                String imgPath = String.format("%s%s", app.getElanCacheDir(), imgName);
                imageFile = new File(imgPath);

                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri photoUri = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoUri = FileProvider.getUriForFile(this, "net.melnetor.elan.fileprovider", imageFile);
                } else {
                    photoUri = Uri.fromFile(imageFile);
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                intent.putExtra("return-data", true);

                // When no camera app can handle the intent, the choice is dropped silently and
                // imageFile keeps the new path.
                if (intent.resolveActivity(getPackageManager()) == null) {
                    return;
                }

                requestCode = 100;
                break;

            case AttachDialog.ATTACH_VOICE:    // voice record
                // On API 23 and up the permissions are checked at runtime. If they are missing, a
                // request is made and onRequestPermissionsResult calls back into this branch once
                // both are granted.
                if (ElanUtils.isMarshmallow()) {
                    if (!checkRecordPermission()) {
                        return;
                    }
                }

                // The voice file is named the same way as the camera file, and its path is kept in
                // voiceFilePath for the result branch.
                String recName = String.format("%s_%s", ElanUtils.getMd5Hash(appToken), ElanUtils.getCurrentToday());
                voiceFilePath = String.format("%s%s", app.getElanCacheDir(), recName);

                int color = getResources().getColor(R.color.colorPrimaryDark);
                // The recorder reports back through onActivityResult with request code 102. Auto
                // start is off, so recording waits for the user to start it.
                AndroidAudioRecorder.with(this)
                        .setFilePath(voiceFilePath)
                        .setColor(color)
                        .setRequestCode(102)
                        .setSource(AudioSource.MIC)
                        .setChannel(AudioChannel.STEREO)
                        .setSampleRate(AudioSampleRate.HZ_48000)
                        .setAutoStart(false)
                        .setKeepDisplayOn(true)
                        .record();
                return;

            case AttachDialog.ATTACH_MAP:    // map capture
                intent = new Intent(this, MapActivity.class);
                requestCode = 103;
                break;

            default:
                return;
        }

        startActivityForResult(intent, requestCode);
    }

    /**
     * The number set on the dialog before show() tells which action was confirmed: leaving the
     * room or blocking the partner.
     */
    @Override
    public void elanDialogClickYes(int msgNo)
    {
        switch (msgNo) {
            case ElanMessageDialog.MESSAGE_ROOM_EXIT:    // leave room
                leaveChatRoom(room.getIdx());
                break;

            case ElanMessageDialog.MESSAGE_USER_BLOCK:    // block
                blockUser(room.getUid());
                break;
        }
    }

    /**
     * Message number 0 is the server's room error from the message list reply, and
     * MESSAGE_USER_BLOCK is the block success notice. Both close the screen.
     */
    @Override
    public void elanDialogClickOk(int msgNo)
    {
        if (msgNo == 0) {
            finish();
            return;
        }

        if (msgNo == ElanMessageDialog.MESSAGE_USER_BLOCK) {
            finish();
        }
    }

    @Override
    public void elanDialogClickNo(int msgNo)
    {

    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btnBack:
                finish();
                break;

            case R.id.btnAttach:
                if (attachMenu == null) {
                    attachMenu = new AttachDialog(this);
                    attachMenu.setListener(this);
                }

                if (attachMenu.isShowing()) {
                    return;
                }
                attachMenu.show();
                break;

            case R.id.btnExit:
                // One dialog instance serves the exit prompt, the block prompt and the server
                // notices. Only its message number and text change before each show, and a dialog
                // that is already showing is left as it is.
                if (elanDialog == null) {
                    elanDialog = new ElanMessageDialog(this);
                    elanDialog.setListener(this);
                }

                elanDialog.setMessageNo(ElanMessageDialog.MESSAGE_ROOM_EXIT);
                String tip = getString(R.string.msg_room_out);
                elanDialog.setMessage(tip);

                if (elanDialog.isShowing()) {
                    return;
                }

                elanDialog.show();
                break;

            case R.id.btnBlock:
                if (elanDialog == null) {
                    elanDialog = new ElanMessageDialog(this);
                    elanDialog.setDialogType(ElanMessageDialog.ELAN_DIALOG_TYPE_CONFIRM);
                    elanDialog.setListener(this);
                }

                elanDialog.setMessageNo(ElanMessageDialog.MESSAGE_USER_BLOCK);
                // The partner's nickname fills the format placeholder in the block prompt string.
                String blockMessage = String.format(getString(R.string.msg_user_block), room.getNickname());
                elanDialog.setMessage(blockMessage);

                if (elanDialog.isShowing()) {
                    return;
                }

                elanDialog.show();
                break;

            // Empty input is ignored. Otherwise the input is cleared, the message is added to the
            // list and stored right-aligned, put in pendingMessages, and then sent. Its
            // transaction key later ties the server reply back to it.
            case R.id.btnSend:
                try {
                    boolean isUrl = false;
                    String content = inputField.getText().toString();
                    if (content.length() == 0) {
                        return;
                    }
                    inputField.setText("");

                    ChatMessage message = new ChatMessage();
                    message.clear();
                    message.setRoomIdx(Long.valueOf(room.getIdx()));
                    message.setAlignType(ChatMessage.ALIGN_Right);
                    message.setFromProfile(userInfo.getProfileUrl());
                    message.setFromNick(userInfo.getNickname());
                    message.setToUid(room.getUid());

                    message.setContent(content);
                    message.setContentType(ChatMessage.CONTENT_TYPE_TEXT);     // T.text  P.photo  V.voice  M.map  U.url

                    message.setDateLine(ElanUtils.getCurrentDate());
                    message.setTimeLine(ElanUtils.getCurrentTime());

                    String transactionKey = ElanUtils.makeTransactionKey(appToken);
                    message.setTransactionKey(transactionKey);

                    // Only input that as a whole matches Patterns.WEB_URL is sent as a link. For
                    // example, "example.com" becomes a link, while "see example.com" stays text
                    // because the space stops the full match.
                    Pattern RFC1738 = Patterns.WEB_URL;
                    Matcher m = RFC1738.matcher(content);
                    if (m.matches()) {
                        isUrl = true;
                        message.setContentType(ChatMessage.CONTENT_TYPE_LINK);
                    }

                    chatAdapter.add(message, true);
                    chatAdapter.notifyDataSetChanged();

                    pendingMessages.add(message);
                    if (!retryScheduled) {
                        // Posted with no delay, so the first check runs at once and later ones
                        // follow every second.
                        handler.post(retryRunnable);
                    }

                    // send to web
                    sendChatMessage(message.getContentType(), content, transactionKey);

                    // link preview
                    if (isUrl) {
                        // The preview runs on a worker thread and comes back later as handler
                        // message 101019, after the text itself has been sent.
                        fetchLinkPreview(content);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Switches on message.what. Server codes carry the raw JSON under "data", 20200 carries a
     * finished upload, and 101019 carries a link preview. An exception ends the current case and
     * is logged.
     */
    private void handleResponse(Message message)
    {
        try {
            String response = null;
            String rsCode = null;
            JSONObject json = null;

            switch (message.what)
            {
                case ApiUrls.REQUEST_CODE_CHAT_OUT:        // chat room out
                    response = message.getData().getString("data");
                    json = new JSONObject(response);
                    // An rsCode of "0" means success in every server case below.
                    if (json.getString("rsCode").equals("0")) {
                        finish();
                    }
                    break;

                case ApiUrls.REQUEST_CODE_USER_BLOCK_ADD:    // block add
                    response = message.getData().getString("data");
                    json = new JSONObject(response);
                    if (json.getString("rsCode").equals("0")) {
                        String msg = getString(R.string.msg_user_block_add);
                        // The dialog is switched to the OK type and MESSAGE_USER_BLOCK, so its OK
                        // button closes the screen through elanDialogClickOk. elanDialog already
                        // exists at this point, since the block button created it.
                        elanDialog.setDialogType(ElanMessageDialog.ELAN_DIALOG_TYPE_OK);
                        elanDialog.setMessage(msg);
                        elanDialog.setMessageNo(ElanMessageDialog.MESSAGE_USER_BLOCK);
                        elanDialog.show();
                    }
                    break;

                case ApiUrls.REQUEST_CODE_USER_INFO:         // member info
                    response = message.getData().getString("data");
                    json = new JSONObject(response);
                    if (json.getString("rsCode").equals("0")) {
                        // These fields are read with getString, which throws when a key is missing
                        // and so drops the whole reply. Only cherry is optional; when present, it
                        // is handed to app.writePoint.
                        String sex = json.getString("sex");
                        String age = json.getString("age");
                        String birth = json.getString("birth");
                        String nickname = json.getString("nickname");
                        String lat = json.getString("latitude");
                        String lon = json.getString("longitude");
                        String lang = json.getString("language");
                        String country = json.getString("country");
                        String gmt = json.getString("gmt");
                        String last_visit = json.getString("last_date");
                        String info = json.getString("info");
                        String interview = json.getString("interview");
                        String state = json.getString("state");
                        if (!json.isNull("cherry")) {
                            String cherry = json.getString("cherry");
                            app.writePoint(cherry);
                        }

                        Member profile = new Member();
                        profile.setNickname(nickname);
                        profile.setBirthDay(birth);
                        profile.setAge(age);
                        profile.setGender(sex);
                        profile.setLatitude(lat);
                        profile.setLongitude(lon);
                        profile.setDescription(info);
                        profile.setInterview(interview);
                        profile.setState(state);

                        // photo data
                        JSONArray aPhotos = json.getJSONArray("photo");
                        for (int i = 0; i < aPhotos.length(); i++) {
                            JSONObject obj = (JSONObject)aPhotos.get(i);
                            String idx = obj.getString("idx");
                            String url = obj.getString("url");
                            String type = obj.getString("type");
                            String flag = obj.getString("flag");
                            if (type.equals("F")) {
                                PhotoInfo photoItem = new PhotoInfo();
                                photoItem.setIdx(idx);
                                photoItem.setFirebaseUrl(url);
                                photoItem.setPhotoType(type);
                                photoItem.setFlag(flag);
                                profile.addPhoto(photoItem);

                                // a profile image only
                                break;
                            }
                        }
                        // The new profile replaces both userInfo and the application's copy, which
                        // ends the onResume fetches.
                        userInfo = profile;

                        app.setMyInfo(profile);
                    }
                    break;

                case ApiUrls.REQUEST_CODE_CHAT_MSG_LIST:     // chat message list
                    // Becomes true when any message was new to the local database. The finally
                    // block then reloads the adapter, even if a later row threw.
                    boolean isInserted = false;
                    response = message.getData().getString("data");
                    try {
                        json = new JSONObject(response);
                        rsCode = json.getString("rsCode");
                        if (rsCode.equals("0")) {
                            JSONArray aLists = json.getJSONArray("aLists");
                            JSONArray arrayIdx = new JSONArray();       // message idx

                            for (int n = 0; n < aLists.length(); n++) {
                                JSONObject obj = aLists.getJSONObject(n);
                                String type = obj.getString("type");

                                // Date separator rows carry no message and are skipped.
                                if (type.equals("date")) {
                                    String to_date = obj.getString("to_date");
                                }
                                else if (type.equals("msg")) {
                                    Long msgIdx = obj.getLong("chat_log_idx");
                                    String sender = obj.getString("sender");
                                    String msg_flag = obj.getString("msg_flag");
                                    String msg = obj.getString("msg");
                                    String readFlag = obj.getString("read_flag");
                                    String cdate = obj.getString("date");

                                    // make comment item
                                    ChatMessage item = new ChatMessage();
                                    item.setRoomIdx(Long.valueOf(room.getIdx()));
                                    item.setMsgIdx(msgIdx);
                                    String fromProfile = null;
                                    // A sender of "0" marks the user's own message: it is
                                    // right-aligned and not reported as read. Partner messages are
                                    // left-aligned, and their indexes are collected for the read
                                    // report.
                                    if (sender.equals("0")) {
                                        item.setAlignType(ChatMessage.ALIGN_Right);
                                        item.setFromUid(userInfo.getUid());
                                        fromProfile = userInfo.getProfileUrl();
                                    }
                                    else {
                                        arrayIdx.put(msgIdx);
                                        item.setAlignType(ChatMessage.ALIGN_Left);
                                        item.setFromUid(room.getUid());
                                        fromProfile = room.getProfileUrl();
                                    }
                                    item.setFromProfile(fromProfile);
                                    item.setContentType(msg_flag);
                                    item.setContent(msg);
                                    item.setSendFlag(ChatMessage.MSG_SEND_OK);
                                    item.setReadFlag(readFlag);

                                    // The server date has the form "date time". A value without a
                                    // space throws ArrayIndexOutOfBoundsException, which stops the
                                    // rest of the list; the catch logs it.
                                    String[] split = cdate.split(" ");
                                    String date = split[0];
                                    String time = split[1];
                                    item.setDateLine(date);
                                    item.setTimeLine(time);

                                    ChatDbHelper dbHelper = chatAdapter.getTextChatDBHelper();
                                    // Upserts by server message index: a row is inserted when no
                                    // local row has this msgidx, and updated otherwise.
                                    String sql = String.format(Locale.getDefault(),"SELECT * FROM table_chat WHERE msgidx = %d", item.getMsgIdx());
                                    ArrayList<ChatMessage> messages = dbHelper.selectComments(sql);
                                    if (messages.size() == 0) {
                                        isInserted = true;
                                        long dbIdx = dbHelper.insertComment(item);
                                        item.setDbIdx(dbIdx);
                                    } else {
                                        dbHelper.updateComment(item);
                                    }
                                }
                            }

                            // message read
                            if (arrayIdx.length() > 0) {
                                String lastIdx = arrayIdx.getString(arrayIdx.length() - 1);
                                JSONArray array = new JSONArray();
                                array.put(lastIdx);

                                markMessagesRead(Long.valueOf(room.getIdx()), array);
                            }
                        } else {
                            // Code 76604 shows the server's message in an OK dialog numbered 0,
                            // whose OK button closes the screen. Any other failure only shows a
                            // toast.
                            if (rsCode.equals("76604")) {
                                String msg = json.getString("message");
                                if (elanDialog == null) {
                                    elanDialog = new ElanMessageDialog(this);
                                    elanDialog.setDialogType(ElanMessageDialog.ELAN_DIALOG_TYPE_OK);
                                    elanDialog.setListener(this);
                                }
                                elanDialog.setMessageNo(0);
                                elanDialog.setMessage(msg);
                                elanDialog.show();
                            } else {
                                Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        if (isInserted) {
                            chatAdapter.reload();
                        }
                    }
                    break;

                case ApiUrls.REQUEST_CODE_CHAT_SEND:          // send to web
                    response = message.getData().getString("data");
                    json = new JSONObject(response);
                    rsCode = json.getString("rsCode");

                    // clear pending list
                    if (rsCode.equals("0")) {
                        // local_Key echoes the transaction key given to sendChatMessage. The
                        // matching pending message gets the server index, is marked sent and is
                        // saved. A key no longer pending, for example one already failed by
                        // retryRunnable, changes nothing.
                        long msgIdx = json.getLong("chat_log_idx");
                        String transactionKey = json.getString("local_Key");

                        for (int n = 0; n < pendingMessages.size(); n++) {
                            ChatMessage cmsg = pendingMessages.get(n);
                            if (transactionKey.equals(cmsg.getTransactionKey())) {
                                cmsg.setSendFlag(ChatMessage.MSG_SEND_OK);
                                cmsg.setMsgIdx(msgIdx);
                                chatAdapter.updateDB(cmsg);
                                pendingMessages.remove(n);
                                break;
                            }
                        }

                        chatAdapter.notifyDataSetChanged();
                    }
                    break;

                // Builds a right-aligned message from a finished upload: the storage URL for a
                // photo or voice file, and the mapJson text for a map. It then takes the same
                // pending-and-send path as typed text.
                case 20200:      // firebase storage uploading
                    app.uploadingDismiss();

                    Bundle bundle = message.getData();
                    String type = bundle.getString("ITEM_TYPE");
                    PhotoInfo item = (PhotoInfo)bundle.getSerializable("FILE_INFO");

                    ChatMessage cmsg = new ChatMessage();
                    cmsg.clear();
                    cmsg.setRoomIdx(Long.valueOf(room.getIdx()));
                    cmsg.setAlignType(ChatMessage.ALIGN_Right);
                    cmsg.setFromProfile(userInfo.getProfileUrl());
                    cmsg.setFromNick(userInfo.getNickname());
                    cmsg.setToUid(room.getUid());

                    String contentType = null;
                    String contentValue = null;
                    if (type.equals(ITEM_PHOTO)) {
                        contentType = ChatMessage.CONTENT_TYPE_PHOTO;
                        cmsg.setContentType(contentType);
                        contentValue = item.getFirebaseUrl();
                        cmsg.setContent(contentValue);
                    }
                    else if (type.equals(ITEM_VOICE)) {
                        contentType = ChatMessage.CONTENT_TYPE_VOICE;
                        cmsg.setContentType(contentType);
                        contentValue = item.getFirebaseUrl();
                        cmsg.setContent(contentValue);
                    }
                    else if (type.equals(ITEM_MAP)) {
                        contentType = ChatMessage.CONTENT_TYPE_MAP;
                        cmsg.setContentType(contentType);
                        // mapJson already holds latitude and longitude from request 103. Adding
                        // the URL gives a content with all three keys.
                        mapJson.put("url", item.getFirebaseUrl());
                        contentValue = mapJson.toString();
                        cmsg.setContent(contentValue);
                    }

                    cmsg.setDateLine(ElanUtils.getCurrentDate());
                    cmsg.setTimeLine(ElanUtils.getCurrentTime());

                    String transactionKey = ElanUtils.makeTransactionKey(appToken);
                    cmsg.setTransactionKey(transactionKey);

                    // add to adapter
                    chatAdapter.add(cmsg, true);
                    chatAdapter.notifyDataSetChanged();

                    pendingMessages.add(cmsg);
                    if (!retryScheduled) {
                        handler.post(retryRunnable);
                    }

                    // send to web
                    sendChatMessage(cmsg.getContentType(), cmsg.getContent(), transactionKey);
                    break;

                // An open graph card is added only when the page data has an "image" property. The
                // card goes at the end of the list and into the local database, and is not sent to
                // the server.
                case 101019:  // link  preview
                    bundle = message.getData();
                    String url = bundle.getString("url");
                    String webTitle = bundle.getString("title");
                    String webImage = bundle.getString("image");
                    String webDesc = bundle.getString("description");

                    if (webImage != null) {
                        cmsg = new ChatMessage();
                        cmsg.setRoomIdx(Long.valueOf(room.getIdx()));
                        cmsg.setAlignType(ChatMessage.ALIGN_Right);
                        cmsg.setFromNick(userInfo.getNickname());
                        cmsg.setContentType(ChatMessage.CONTENT_TYPE_OPEN_GRAPH);     // open graph
                        cmsg.setWebTitle(webTitle);
                        cmsg.setWebImageUrl(webImage);
                        cmsg.setWebDescription(webDesc);
                        cmsg.setContent(url);
                        cmsg.setDateLine(ElanUtils.getCurrentDate());
                        cmsg.setTimeLine(ElanUtils.getCurrentTime());
                        chatAdapter.insert(cmsg, chatAdapter.getCount());
                        chatAdapter.getTextChatDBHelper().insertComment(cmsg);
                        chatAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the page metadata on a new thread. When any properties come back, they are posted as
     * message 101019, keyed by property name, with the original text under "url". handleResponse
     * reads "title", "image" and "description".
     */
    private void fetchLinkPreview(final String text)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    metadata.ExtendedData data =  new metadata.ExtendedData(text, true);
                    metadata.PropertyValue[] pro = data.getProperties();

                    if ((pro != null) && (pro.length > 0)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", text);

                        for (int i = 0; i < pro.length; i++) {
                            metadata.PropertyValue v = pro[i];
                            bundle.putString(v.getProperty(),v.getContent());
                        }

                        Message msg = new Message();
                        msg.what = 101019;
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Each branch checks its result code and then validates the file before it shows the upload
     * progress and calls uploadFile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 100:   // camera
                if (resultCode != RESULT_OK) {
                    break;
                }
                try {
                    if (imageFile == null) {
                        Toast.makeText(this, getString(R.string.msg_file_noexist), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Files larger than MAX_FILE_SIZE are refused with a toast before any upload
                    // starts.
                    long nLength = ElanUtils.getFileSize(imageFile.getAbsolutePath());
                    if (nLength > MAX_FILE_SIZE) {
                        Toast.makeText(this, getString(R.string.msg_file_max), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The upload uses the path returned by rotatePicture rather than the raw
                    // camera file, and it starts only if that returned file exists.
                    String rotatePath = ElanUtils.rotatePicture(imageFile.getAbsolutePath(), appToken);
                    File imgFile = new  File(rotatePath);
                    if (imgFile.exists()) {
                        // The progress shown here is dismissed by the 20200 case or by one of
                        // uploadFile's failure paths.
                        app.uploadingTask(this);
                        uploadFile(ITEM_PHOTO, room.getIdx(), rotatePath);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 101:   // gallary
                if (resultCode == RESULT_OK) {
                    Uri path = data.getData();
                    if (path == null) {
                        return;
                    }

                    // The gallery content Uri is converted to a file path first, because both the
                    // size check and uploadFile work on paths.
                    String realPath = FileUtil.getRealPathFromURI(this, path);
                    long fileSize = ElanUtils.getFileSize(realPath);
                    if (fileSize > MAX_FILE_SIZE) {
                        Toast.makeText(this, getString(R.string.msg_file_max), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    app.uploadingTask(this);
                    uploadFile(ITEM_PHOTO, room.getIdx(), realPath);
                }
                break;

            case 102:   // voice recording
                if (resultCode == RESULT_OK) {
                    // An empty voiceFilePath means no recording was started in this activity
                    // instance, so nothing is uploaded.
                    if (voiceFilePath.length() > 0) {
                        File f = new File(voiceFilePath);
                        if (f.exists()) {
                            Log.d("voice recording", voiceFilePath);
                            app.uploadingTask(this);
                            uploadFile(ITEM_VOICE, room.getIdx(), voiceFilePath);
                        }
                    }
                }
                break;

            case 103:   // map capture
                try {
                    if (resultCode == RESULT_OK) {
                        // Missing coordinates default to 0.0. They go into mapJson before the
                        // upload so the 20200 case can add the URL to them.
                        double lat = data.getDoubleExtra("latitude", 0.0);
                        double lon = data.getDoubleExtra("longitude", 0.0);
                        String capPath = data.getStringExtra("map_bmp");

                        mapJson.put("latitude", lat);
                        mapJson.put("longitude", lon);

                        app.uploadingTask(this);
                        uploadFile(ITEM_MAP, room.getIdx(), capPath);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * With backStack "0", the task is moved to the background and back then runs as usual.
     * Otherwise LogoActivity is started with CLEAR_TOP and this screen finishes.
     */
    @Override
    public void onBackPressed()
    {
        if (backStack.equals("0")) {
            moveTaskToBack(false);
            super.onBackPressed();
            return;
        }

        Intent intent = new Intent(this, LogoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Request 1001 comes from checkRecordPermission. Both results must be granted, in the order
     * they were requested, before the voice branch of attachDialog is retried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1001: {
                if ((grantResults.length > 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    attachDialog(AttachDialog.ATTACH_VOICE);
                }
            }
            break;
        }
    }

    /**
     * Returns true only when both permissions are already granted. Otherwise the system request is
     * made, after a toast unless a rationale should be shown for both. While a request is pending,
     * false is returned.
     */
    protected boolean checkRecordPermission()
    {
        boolean granted = false;

        int perTest1 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int perTest2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if ((perTest1 == PackageManager.PERMISSION_GRANTED) && (perTest2 == PackageManager.PERMISSION_GRANTED)) {
            granted = true;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) &&
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1001);
        } else {
            Toast.makeText(this, getString(R.string.msg_voice_permission), Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1001);
        }
        return granted;
    }

    /**
     * Issues a GET to the host plus the user info path, then "/", the token and "/0". The reply
     * arrives as REQUEST_CODE_USER_INFO.
     */
    private void requestUserInfo()
    {
        try {
            String address = String.format("%s%s/%s/0", ApiUrls.getHost(this), getString(R.string.userInfo_url), appToken);
            httpClient.sendGetRequest(address, "", ApiUrls.REQUEST_CODE_USER_INFO);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads to Firebase Storage at "<chatIdx>/<md5>_<filename>". For example, room "42" and
     * "/cache/abc" give "42/<md5 of file>_abc". The storage URL then reaches handleResponse as
     * code 20200. Only a successful upload that also returns a download URL posts that message;
     * otherwise the upload progress is dismissed and an error toast shows.
     */
    protected void uploadFile(final String type, final String chatIdx, final String filePath)
    {
        try {
            final File file = new File(filePath);
            final String md5 = ElanUtils.getMD5fromFile(filePath);
            // lastIndexOf returns -1 for a path without "/", so the whole path then becomes the
            // file name.
            int pos = filePath.lastIndexOf("/");
            final String filename = filePath.substring(pos + 1);

            final PhotoInfo photoItem = new PhotoInfo();
            photoItem.setLocalFilePath(filePath);
            photoItem.setFilename(filename);
            photoItem.setMd5hash(md5);

            String storageUrl = getString(R.string.firebase_storage_chat);
            String storagePath = String.format(Locale.getDefault(), "%s/%s_%s", chatIdx, md5 , filename);
            final StorageReference storageRef = FirebaseStorage.getInstance().getReferenceFromUrl(storageUrl).child(storagePath);

            storageRef.putFile(Uri.fromFile(file)).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>()
            {
                @Override
                public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) {
                    if (!task.isSuccessful()) {
                        return null;
                    }
                    return storageRef.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>()
            {
                @Override
                public void onComplete(Task<Uri> task) {
                    if (task.isSuccessful()) {
                        String url = task.getResult().toString();
                        photoItem.setFirebaseUrl(url);

                        // Metadata with the token, the MD5 and a content type chosen by kind is
                        // applied once the URL is known. Its result is not awaited, so the handler
                        // message is posted either way.
                        StorageMetadata.Builder metadata = new StorageMetadata.Builder()
                                .setCustomMetadata("appToken", appToken)
                                .setCustomMetadata("md5", md5);

                        if ((type.equals(ITEM_PHOTO)) || (type.equals(ITEM_MAP))) {
                            metadata.setContentType("image/jpg");
                        } else if (type.equals(ITEM_VOICE)) {
                            metadata.setContentType("audio/voice");
                        }

                        StorageMetadata updateMetadata = metadata.build();
                        storageRef.updateMetadata(updateMetadata);

                        Bundle bundle = new Bundle();
                        bundle.putString("ITEM_TYPE", type);
                        bundle.putSerializable("FILE_INFO", photoItem);

                        Message msg = Message.obtain();
                        msg.what = 20200;
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    else {
                        app.uploadingDismiss();
                        Toast.makeText(ChatActivity.this, getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            app.uploadingDismiss();
            Toast.makeText(this, getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the read report with request code 0, which no case in handleResponse handles.
     */
    private void markMessagesRead(long roomIdx, JSONArray aList)
    {
        try {
            String address = String.format("%s%s", ApiUrls.getHost(this), getString(R.string.chat_msg_read));
            String data = JsonRequests.readChatMessage(appToken, roomIdx, aList);
            httpClient.sendRequest(address, data, 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The REQUEST_CODE_CHAT_SEND reply returns the transaction key as local_Key, and that key
     * clears the matching pending entry.
     */
    private void sendChatMessage(String type, String content, String transactionKey)
    {
        try {
            String address = String.format("%s%s", ApiUrls.getHost(this), getString(R.string.chat_msg_send));
            String data = JsonRequests.sendContents(appToken, room.getIdx(), room.getUid(), type, content, transactionKey);
            httpClient.sendRequest(address, data, ApiUrls.REQUEST_CODE_CHAT_SEND);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Issues a GET to the host plus the list path, then the token and the room index. The reply is
     * parsed into the local database under REQUEST_CODE_CHAT_MSG_LIST.
     */
    protected void loadMessages(String roomIdx)
    {
        try {
            String address = String.format("%s%s/%s/%s", ApiUrls.getHost(this), getString(R.string.chat_msg_list), appToken, roomIdx);
            httpClient.sendGetRequest(address, "", ApiUrls.REQUEST_CODE_CHAT_MSG_LIST);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A reply with rsCode "0" closes the screen in handleResponse.
     */
    protected void leaveChatRoom(String roomIdx)
    {
        String address = String.format("%s%s", ApiUrls.getHost(this), getString(R.string.chat_out));
        String data = JsonRequests.chatOut(appToken, roomIdx);
        httpClient.sendRequest(address, data, ApiUrls.REQUEST_CODE_CHAT_OUT);
    }

    /**
     * A success reply shows the block notice, and its OK button then closes the screen.
     */
    protected void blockUser(String uid)
    {
        try {
            String address = String.format("%s%s", ApiUrls.getHost(this), getString(R.string.userBlock_url));
            String data = JsonRequests.addBlock(appToken, uid);
            httpClient.sendRequest(address, data, ApiUrls.REQUEST_CODE_USER_BLOCK_ADD);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three app broadcasts are registered as not exported, so broadcasts from other apps do
     * not reach them. All four registrations are undone together in onDestroy.
     */
    public void startBroadcastReceiver()
    {
        try {
            IntentFilter filter = new IntentFilter("MSG_RECV");
            ContextCompat.registerReceiver(this, msgRecvReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            filter = new IntentFilter("MSG_READ");
            ContextCompat.registerReceiver(this, msgReadReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            filter = new IntentFilter("MSG_OUT");
            ContextCompat.registerReceiver(this, msgOutReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenOnReceiver, filter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}

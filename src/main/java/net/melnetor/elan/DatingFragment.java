/*
 * Shows a list of profile cards grouped under labels, fetched over HTTP when the view is created.
 * From a card the user can open a profile, request a chat, write a memo, or record and send a
 * voice memo. HTTP replies arrive in onJsonResult_HTTP, are wrapped in a Message and passed
 * through DatingHandler to handleResponse, which switches on the request code. A voice memo takes
 * several callbacks that share state. A card click stores targetUid, confirming the dialog records
 * to recordFilePath under request code 102, onActivityResult uploads that file to Firebase
 * Storage, the upload posts message 20200, and handleResponse then sends the file URL as a memo.
 */
package net.melnetor.elan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own HTTP callback, card listener, row listener and confirm-dialog listener,
 * so results from all of these land in methods of this class.
 */
public class DatingFragment extends Fragment implements HttpCallback, View.OnClickListener, DatingCardClickListener, AdapterView.OnItemClickListener, ElanDialogListener  {
    public final String DATING_TAG = "DatingFragment";

    // firebase
    private FirebaseAnalytics analytics = null;

    // ui 관련
    private ElanApplication app = null;
    private HttpClient httpClient = null;
    private CardAdapter adapter = null;
    private ListView listView = null;
    private TextView emptyView = null;

    /**
     * Read once in onCreateView and reused for every request, for the recording file name hash and
     * for the upload metadata.
     */
    private String appToken = "";

    private MemoDialog memoDialog = null;
    private ElanMessageDialog confirmDialog = null;
    private ChatRequestDialog profileDialog = null;

    // 녹음 관련
    private String recordFilePath = "";
    /**
     * Uid of the member whose voice card was last tapped. sendVoiceMemo addresses the memo to
     * whatever this holds when the upload finishes.
     */
    private String targetUid = "";

    // 핸들러
    private final DatingHandler handler = new DatingHandler(this);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_dating, null);

        // 초기화 작업
        app = ElanApplication.getInstance();

        appToken = app.getAppToken();

        // Replies to every request sent through this client come back through onJsonResult_HTTP.
        httpClient = new HttpClient(getActivity());
        httpClient.setOnHttpCallback(this);

        // 파이어베이스 애널리틱스
        analytics = FirebaseAnalytics.getInstance(getActivity());
        // Records this screen in analytics under a fixed screen name.
        analytics.setCurrentScreen(getActivity(), "\uc624\ub298\uc758 \uc18c\uac1c\ud305", null);

        // ui 설정
        adapter = new CardAdapter(getContext(), R.layout.view_today_dating);
        // The chat, memo and voice buttons on a card call onDatingCardClick, while a tap on the
        // row itself goes to onItemClick.
        adapter.setOnDatingCardListener(this);

        listView = rootView.findViewById(R.id.listDating);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        emptyView = rootView.findViewById(R.id.txtEmpty);

        // 메시지 전송
        requestDatingList();

        return rootView;
    }

    /**
     * Receives every handler message. what is either an HTTP request code or 20200 for a finished
     * upload. Each branch catches its own exceptions and only prints them, so a malformed reply
     * leaves the screen as it was.
     */
    private void handleResponse(Message response) {
        switch (response.what) {
            case ApiUrls.REQUEST_CODE_DATING_TODAY: // today's dating list
                Log.d(DATING_TAG, "DATING_TODAY");
                try {
                    String message = response.getData().getString("data");

                    JSONObject resp = new JSONObject(message);
                    String rsCode = resp.getString("rsCode");

                    // Only rsCode "0" touches the list; any other code leaves the list and the
                    // empty view unchanged.
                    if (rsCode.equals("0")) {
                        JSONArray aTitle = resp.getJSONArray("aLists");
                        // An empty aLists hides the list and shows the empty text instead.
                        if (aTitle.length() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        // Each group adds one label row, then one card row per user, appended
                        // after whatever the adapter already holds. For example, two groups of
                        // three users add eight rows. A missing key throws partway: rows added so
                        // far stay, and notifyDataSetChanged is skipped.
                        for (int i = 0; i<aTitle.length(); i++) {
                            JSONObject obj = aTitle.getJSONObject(i);
                            String title = obj.getString("title");
                            String date = obj.getString("date");

                            ListEntry entry = new ListEntry();
                            entry.setType(ListEntry.TYPE_LABEL);
                            entry.setLabel(title);
                            adapter.add(entry);

                            JSONArray aUsers = obj.getJSONArray("Users");
                            for (int j = 0; j<aUsers.length(); j++) {
                                JSONObject user = aUsers.getJSONObject(j);

                                String uid = user.getString("fuidx");
                                String imgUrl = user.getString("url");
                                String nickname = user.getString("nickname");
                                String age = user.getString("age");
                                String gender = user.getString("sex");
                                String description = user.getString("info");

                                ListEntry userEntry = new ListEntry();
                                userEntry.setType(ListEntry.TYPE_CARD);
                                userEntry.setUid(uid);
                                userEntry.setProfileUrl(imgUrl);
                                userEntry.setNickname(nickname);
                                userEntry.setAge(age);
                                userEntry.setGender(gender);
                                userEntry.setDescription(description);

                                adapter.add(userEntry);
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case ApiUrls.REQUEST_CODE_MEMO_SEND: // memo sent
                try {
                    String message = response.getData().getString("data");

                    JSONObject resp = new JSONObject(message);
                    String rsCode = resp.getString("rsCode");

                    Toast bar;

                    // Success shows a fixed text; any other code shows the server's own message.
                    if (rsCode.equals("0")) {
                        bar = Toast.makeText(getActivity(), getString(R.string.msg_send_done), Toast.LENGTH_SHORT);
                    } else {
                        String msg = resp.getString("message");
                        bar = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
                    }

                    bar.show();

                    // cherry is stored as the point balance only when it is present and parses to
                    // zero or more. "12" is written and "-1" is not, while a non-numeric value
                    // throws NumberFormatException into the catch.
                    if (!resp.isNull("cherry")) {
                        String cherry = resp.getString("cherry");
                        if (Integer.valueOf(cherry) >= 0) {
                            app.writePoint(cherry);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 20200: // voice file uploaded
                try {
                    // Dismisses the progress shown in onActivityResult before any step that could
                    // throw.
                    app.uploadingDismiss();

                    Bundle data = response.getData();
                    String itemType = data.getString("ITEM_TYPE");
                    // FILE_INFO is the PhotoInfo that uploadVoice filled in with the download URL.
                    PhotoInfo fileInfo = (PhotoInfo) data.getSerializable("FILE_INFO");

                    String fileUrl = fileInfo.getFirebaseUrl();

                    sendVoiceMemo(fileUrl);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the fragment alive.
     * If the fragment has been collected, the message is dropped.
     */
    private static class DatingHandler extends Handler {
        private final WeakReference<DatingFragment> fragmentRef;

        public DatingHandler(DatingFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DatingFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handleResponse(msg);
            }
        }
    }

    private void requestDatingList() {
        try {
            // The URL is the host, then the dating path, then the token as the last path segment.
            String url = String.format("%s%s/%s", ApiUrls.getHost(getActivity()), getString(R.string.dating_url), appToken);
            httpClient.sendGetRequest(url, "", ApiUrls.REQUEST_CODE_DATING_TODAY);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int v_id = v.getId();

        switch (v_id) {

        }
    }

    @Override
    public void onJsonResult_HTTP(String response, int requestId) {
        // The request id goes into what and the raw reply into "data", so handleResponse can pick
        // its branch on the handler's thread whatever thread this callback ran on.
        Message message = handler.obtainMessage();
        message.what = requestId;
        Bundle bundle = new Bundle();
        bundle.putString("data", response);
        message.setData(bundle);

        handler.sendMessage(message);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The adapter item at the tapped position supplies the uid that the profile screen
            // receives.
            Member user = adapter.getItem(position);

            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.putExtra(ProfileActivity.KEY_UID, user.getUid());
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDatingCardClick(int code, Member member) {
        switch (code) {
            case CardAdapter.TYPE_CARD_CHAT:
                // Each dialog is created on first use and then reused. Nickname and uid are set
                // before the isShowing check, so a tap while the dialog is already open still
                // retargets it without showing it again.
                if (profileDialog == null) {
                    profileDialog = new ChatRequestDialog(getActivity());
                }

                profileDialog.setNickname(member.getNickname());
                profileDialog.setUid(member.getUid());

                if (profileDialog.isShowing()) return ;

                profileDialog.show();

                break;

            case CardAdapter.TYPE_CARD_MEMO:
                if (memoDialog == null) {
                    memoDialog = new MemoDialog(getActivity());
                }

                memoDialog.setNickname(member.getNickname());
                memoDialog.setUid(member.getUid());

                if (memoDialog.isShowing()) return ;

                memoDialog.show();

                break;

            case CardAdapter.TYPE_CARD_VOICE:
                // Stored now because the recording, the upload and the send that follow all happen
                // later, in other callbacks.
                targetUid = member.getUid();

                if (confirmDialog == null) {
                    confirmDialog = new ElanMessageDialog(getActivity());
                    confirmDialog.setDialogType(ElanMessageDialog.ELAN_DIALOG_TYPE_CONFIRM);
                    confirmDialog.setListener(this);
                }

                // MESSAGE_VOICE_MAIL comes back as the code in elanDialogClickYes.
                confirmDialog.setMessageNo(ElanMessageDialog.MESSAGE_VOICE_MAIL);

                String message = getActivity().getString(R.string.msg_send_voice_memo);
                confirmDialog.setMessage(message);

                if (confirmDialog.isShowing()) return ;

                confirmDialog.show();

                break;
        }
    }

    @Override
    public void elanDialogClickYes(int code) {
        switch (code) {
            case ElanMessageDialog.MESSAGE_VOICE_MAIL: // voice memo confirmed
                // From Marshmallow on, a missing permission makes this return right after
                // requesting it. Recording starts only on a later confirm, once both permissions
                // are granted.
                if (ElanUtils.isMarshmallow()) {
                    boolean permission = checkRecordPermission();
                    if (!permission) return ;
                }

                // The name is the MD5 of the app token, an underscore, then today's value, so one
                // user's recordings on the same day share a single path.
                String recordHash = ElanUtils.getMd5Hash(appToken);
                String today = ElanUtils.getCurrentToday();

                String recordName = String.format("%s_%s", recordHash, today);
                // The cache dir is joined without a separator, so it must already end with one for
                // the file to land inside it.
                recordFilePath = String.format("%s%s", app.getElanCacheDir(), recordName);

                // record_voice
                int color = getResources().getColor(R.color.colorPrimaryDark);

                // Request code 102 is what onActivityResult matches, and with autostart off the
                // recorder screen opens without recording until the user starts it.
                AndroidAudioRecorder.with(getActivity())
                        .setFilePath(recordFilePath)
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

    @Override
    public void elanDialogClickNo(int code) {

    }

    @Override
    public void elanDialogClickOk(int code) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Proceeds only for code 102 with RESULT_OK, a path set by elanDialogClickYes, and a file
        // that exists on disk. In any other case nothing happens and no progress is shown.
        if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                // Record success!
                if (recordFilePath.length() > 0) {
                    File file = new File(recordFilePath);
                    if (file.exists()) {
                        Log.d("voice recording", recordFilePath);

                        // Shows the upload progress that is dismissed either in handleResponse or
                        // on a failure path of uploadVoice.
                        app.uploadingTask(getActivity());

                        String itemType = "ITEM_VOICE";
                        uploadVoice(itemType, recordFilePath);
                    }
                }

            }
        }
    }

    /**
     * Returns true only when both audio and storage permission are granted. Otherwise a permission
     * request is made, after a toast unless a rationale is due for both. Either way it returns
     * false, and the caller must ask again.
     */
    protected boolean checkRecordPermission() {
        boolean permit = false;

        // check audio permission
        int audio_state = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);

        // check storage permission
        int storage_state = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both permissions must be granted; holding only one still leads to a request for both.
        if (audio_state == PackageManager.PERMISSION_GRANTED
                && storage_state == PackageManager.PERMISSION_GRANTED) {
            permit = true;

        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO) &&
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String[] permission = new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                requestPermissions(permission, 1001);

            } else {
                String message = getString(R.string.msg_voice_permission);
                Toast bar = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                bar.show();
                requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1001);
            }
        }

        return permit;
    }

    /**
     * Uploads the file to Firebase Storage, then fetches its download URL and posts it to the
     * handler as message 20200 with a PhotoInfo. If the upload fails, the progress is dismissed and
     * an error toast shows.
     */
    protected void uploadVoice(final String itemType, String filepath) {
        try {
            File file = new File(filepath);

            String md5 = ElanUtils.getMD5fromFile(filepath);

            // lastIndexOf returns -1 when there is no slash, so the whole path then becomes the
            // filename.
            int idx = filepath.lastIndexOf("/");
            String filename = filepath.substring(idx + 1);

            final PhotoInfo fileInfo = new PhotoInfo();
            fileInfo.setLocalFilePath(filepath);
            fileInfo.setFilename(filename);
            fileInfo.setMd5hash(md5);

            String fileHost = getString(R.string.firebase_storage_voice);
            // The storage object name is the file's MD5, an underscore and the local name, under
            // the voice folder URL from resources. The same content saved under the same local
            // name maps to the same object.
            String fileName = String.format(Locale.getDefault(), "%s_%s", md5, filename);

            FirebaseStorage storage = FirebaseStorage.getInstance();
            final StorageReference storageRef = storage.getReferenceFromUrl(fileHost).child(fileName);

            Uri fileUrl = Uri.fromFile(file);

            final String md5hash = md5;

            storageRef.putFile(fileUrl).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    // A failed upload skips the download URL request, and the completion listener
                    // then takes its failure branch.
                    if (!task.isSuccessful()) {
                        return null;
                    }
                    return storageRef.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if (task.isSuccessful()) {
                        String firebaseUrl = task.getResult().toString();
                        fileInfo.setFirebaseUrl(firebaseUrl);

                        // set user metadata
                        StorageMetadata.Builder metadata = new StorageMetadata.Builder();
                        // Metadata is applied only after the URL is fetched, and the update is not
                        // awaited: the handler message is posted whether or not it succeeds.
                        metadata.setCustomMetadata("appToken", appToken);
                        metadata.setCustomMetadata("md5", md5hash);

                        // Only ITEM_VOICE gets a content type set here.
                        if (itemType.equals("ITEM_VOICE")) {
                            metadata.setContentType("audio/voice");
                        }

                        StorageMetadata data = metadata.build();
                        storageRef.updateMetadata(data);

                        Bundle bundle = new Bundle();
                        bundle.putString("ITEM_TYPE", itemType);
                        bundle.putSerializable("FILE_INFO", fileInfo);

                        // Message.obtain leaves the target unset, but handler.sendMessage fills it
                        // in, so the message reaches handleResponse as case 20200.
                        Message message = Message.obtain();
                        message.what = 20200;
                        message.setData(bundle);
                        handler.sendMessage(message);
                    } else {
                        app.uploadingDismiss();
                        Toast.makeText(app, app.getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            // Synchronous failures, such as reading the file for its MD5, end the same way as a
            // failed upload: progress dismissed and an error toast.
            e.printStackTrace();
            app.uploadingDismiss();
            Toast.makeText(app, app.getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        }
    }

    protected void sendVoiceMemo(String voiceUrl) {
        try {
            String url = String.format("%s%s", ApiUrls.getHost(getActivity()), getString(R.string.memo_send_url));
            // Reply flag "N" and type "V" send the upload URL as a voice memo to targetUid. The
            // reply is handled like any memo-send result.
            String message = JsonRequests.sendMemo(appToken, targetUid, voiceUrl, "N", "V");

            httpClient.sendRequest(url, message, ApiUrls.REQUEST_CODE_MEMO_SEND);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

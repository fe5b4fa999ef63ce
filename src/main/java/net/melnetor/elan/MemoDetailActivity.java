/*
 * Shows one memo passed in through the intent and lets the user act on it. onCreate reads the
 * MemoItem and flag extras and fills the views. The profile image is loaded circle-cropped, and
 * the body shows either as text or, for type "V", as a voice button. Clicks open the sender's
 * profile, play the voice memo, open a reply dialog, or ask to confirm a delete. A confirmed
 * delete sends a request whose JSON reply is posted from the HTTP callback to MemoHandler.
 * handleResponse then shows a toast, returns RES_DEL to the caller and finishes.
 */
package net.melnetor.elan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MemoDetailActivity extends Activity implements HttpCallback, View.OnClickListener, ElanDialogListener {
    // UI References
    private ImageButton backButton = null;
    private ImageView profileImage = null;
    private TextView nicknameText = null;
    private TextView ageText = null;
    private TextView memoText = null;
    private ImageButton voiceButton = null;
    private Button deleteButton = null;
    private Button replyButton = null;
    
    // DataSource References
    private String flag = "";
    /**
     * The memo on screen, read from the KEY_DATA extra. When the extra is absent it stays null,
     * the views keep their layout defaults, and requestMemoDetail sends nothing.
     */
    private MemoItem memo = null;
    
    // Variables
	private ElanApplication application = null;
    private HttpClient http = null;
    private FirebaseAnalytics analytics = null;
    private String appToken = "";
    
    /**
     * Each dialog is created on first use and reused on later clicks, so it keeps its own state
     * between opens.
     */
    private MemoDialog replyDialog = null;
    private ElanMessageDialog deleteDialog = null;
    private AudioPlayDialog voiceDialog = null;
    
    // Handler
    private final MemoHandler handler = new MemoHandler(this);
    
    // Request / Result Code
    public static final int REQUEST_MEMO = 1201;
    /**
     * Result code set after the server confirms a delete, so the caller can tell it apart from
     * RESULT_OK, which the back button sets.
     */
    public static final int RES_DEL = 1202;
    
    /**
     * Intent extra keys: KEY_DATA carries the serialized MemoItem and KEY_FLAG a string that is
     * passed on unchanged in the delete request.
     */
    public static String KEY_DATA = "KEY_DATA";
    public static String KEY_FLAG = "KEY_FLAG";
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo_detail);
        
        application = ElanApplication.getInstance();
        appToken = application.getAppToken();
        
        // The activity registers itself as the callback, so every HTTP result arrives in
        // onJsonResult_HTTP tagged with the request code given when it was sent.
        http = new HttpClient(this);
        http.setOnHttpCallback(this);
        
        // Analytics
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "쪽지 내용", null);
        
        // UI 초기화
        backButton = (ImageButton) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        
        profileImage = (ImageView) findViewById(R.id.imgProfile);
    	profileImage.setOnClickListener(this);
    	
    	nicknameText = (TextView) findViewById(R.id.txtNickname);
    	
    	ageText = (TextView) findViewById(R.id.txtAge);
    	
    	memoText = (TextView) findViewById(R.id.txtMemo);
    	
    	voiceButton = (ImageButton) findViewById(R.id.btnVoice);
        voiceButton.setOnClickListener(this);
        
        deleteButton = (Button) findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(this);
        
        replyButton = (Button) findViewById(R.id.btnReply);
        replyButton.setOnClickListener(this);
        
        flag = this.getIntent().getStringExtra(KEY_FLAG);
        memo = (MemoItem) this.getIntent().getSerializableExtra(KEY_DATA);
        if(memo != null) {
        	// Image
			Picasso.get()
				.load(Uri.parse(memo.getProfileUrl()))
				.fit()
				.placeholder(R.drawable.noimg_chat_01)
				.transform(new CircleTransform())
				.into(profileImage);
			
			// Nickname
			nicknameText.setText(memo.getNickname());
			
			// Age & Gender
			String gender = "";
	    	// Only "F" selects the female label; any other value shows the male label. Example:
	    	// gender "F" and age "24" give "(<female label>, 24)".
	    	if(memo.getGender().equals("F")) {
	    		gender = getString(R.string.gender_female);
	    	}
	    	else {
	    		gender = getString(R.string.gender_male);
	    	}
			String desc = String.format("(%s, %s)", gender, memo.getAge());
			ageText.setText(desc);
			
			// Memo
			if(memo.getType().equals("V")) {
				// For type "V" the memo string is kept as the button's tag and later given to
				// AudioPlayDialog as its audio source, instead of being shown as text.
				voiceButton.setVisibility(View.VISIBLE);
				memoText.setVisibility(View.GONE);
				voiceButton.setTag(memo.getMemo());
			}
			else {
				voiceButton.setVisibility(View.GONE);
				memoText.setVisibility(View.VISIBLE);
				memoText.setText(memo.getMemo());
			}
        }
        
        // Request Memo Detail
        requestMemoDetail();
    }
    
    /**
     * Builds host + read path + app token + memo index and sends it with request code 0.
     * handleResponse acts only on REQUEST_CODE_MEMO_DEL. Exceptions are only logged.
     */
    protected void requestMemoDetail() {
    	try {
    		if(memo == null) return;
    		
    		String url = String.format("%s%s/%s/%s", ApiUrls.getHost(this), getString(R.string.memo_read_url), appToken, memo.getMemoIdx());
    		http.sendGetRequest(url, "", 0);
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Runs only from elanDialogClickYes, after the user confirms. It sends the app token, memo
     * index, the literal "O" and the intent flag, and the reply returns under
     * REQUEST_CODE_MEMO_DEL. A null memo throws inside the try and is only logged.
     */
    protected void requestDelete() {
    	try {
    		String url = String.format("%s%s", ApiUrls.getHost(MemoDetailActivity.this), getString(R.string.memo_del_url));
			String request = JsonRequests.deleteMemo(appToken, memo.getMemoIdx(), "O", flag);
			http.sendRequest(url, request, ApiUrls.REQUEST_CODE_MEMO_DEL);
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnBack:
			this.setResult(Activity.RESULT_OK);
			finish();
			break;
			
		case R.id.imgProfile:
			Intent profileIntent = new Intent(this, ProfileActivity.class);
			profileIntent.putExtra(ProfileActivity.KEY_UID, memo.getUid());
			startActivity(profileIntent);
			break;
			
		case R.id.btnVoice:
			// The tag is set in onCreate only for voice memos, and the button is hidden otherwise,
			// so here it holds the audio source.
			String url = (String) voiceButton.getTag();
			if(voiceDialog == null) {
				voiceDialog = new AudioPlayDialog(this);
				
			}
			voiceDialog.setAudioDataSource(url);
			voiceDialog.show();
			break;
		
		case R.id.btnDelete:
			if(deleteDialog == null) {
				deleteDialog = new ElanMessageDialog(this);
			}
			// The listener is set again on every click; of its three callbacks only
			// elanDialogClickYes does anything, by starting requestDelete.
			deleteDialog.setListener(this);
			deleteDialog.setMessage(getString(R.string.msg_delete));
			// The isShowing guard stops a second tap from calling show on a dialog that is already
			// up.
			if(!deleteDialog.isShowing()) {
				deleteDialog.show();
			}
			break;
			
		case R.id.btnReply:
			if(replyDialog == null) {
				replyDialog = new MemoDialog(this);
			}
			// The reply dialog is refilled with the sender's uid and nickname on each open, with
			// "Y" passed to setReply.
			replyDialog.setUid(memo.getUid());
			replyDialog.setNickname(memo.getNickname());
			replyDialog.setReply("Y");
			if(!replyDialog.isShowing()) {
				replyDialog.show();
			}
			break;
		}
	}
	
	@Override
	public void onJsonResult_HTTP(String jsonString, int requestCode) {
		// Wraps the body in a Message, with what set to the request code and the JSON under
		// "data". It then posts the message so handleResponse runs on the thread that created the
		// activity, not in the HTTP callback.
		Message response = handler.obtainMessage();
    	response.what = requestCode;
    	
    	Bundle bundle = new Bundle();
    	bundle.putString("data", jsonString);
    	response.setData(bundle);
    	
    	handler.sendMessage(response);
	}

	@Override
	public void elanDialogClickOk(int requestCode) {
		
	}

	@Override
	public void elanDialogClickYes(int requestCode) {
		// delete memo
		requestDelete();
	}

	@Override
	public void elanDialogClickNo(int requestCode) {
		
	}
	
	/**
	 * Holds the activity only weakly, so a pending response does not keep a finished activity
	 * alive; if the activity is gone, the message is dropped.
	 */
	private static class MemoHandler extends Handler {
    	private final WeakReference<MemoDetailActivity> activityRef;
    	
    	public MemoHandler(MemoDetailActivity activity) {
    		this.activityRef = new WeakReference<MemoDetailActivity>(activity);
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		MemoDetailActivity activity = activityRef.get();
    		if(activity != null) {
    			activity.handleResponse(msg);
    		}
    	}
    }
    
    private void handleResponse(Message msg) {
    	
    	// Only the delete reply is handled. An rsCode other than "0" leaves the screen open with
    	// no message, and malformed JSON is only logged.
    	if(msg.what == ApiUrls.REQUEST_CODE_MEMO_DEL) {
    		Bundle bundle = msg.getData();
    		String response = bundle.getString("data");
    		try {
    			JSONObject jsonObj = new JSONObject(response);
    			if(jsonObj.getString("rsCode").equals("0")) {
    				Toast.makeText(this, getString(R.string.msg_done), Toast.LENGTH_SHORT).show();
    				
    				// The result must be set before finish so the caller receives RES_DEL.
    				setResult(RES_DEL);
    				finish();
    			}
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
}

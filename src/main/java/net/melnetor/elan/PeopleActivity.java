/*
 * Presents new members one at a time for a like or dislike. requestNewPeople fetches a batch into
 * the people queue, and showCurrentPerson displays its head. A button click slides the card out
 * and sends the action. A successful reply fades the card back in, drops the head, and shows the
 * next member or fetches a new batch once the queue is empty. A successful action may also raise
 * the stored cherry count, which a toast announces. The people list, currentPerson and animator
 * are shared by the click handler and the response handler.
 */
package net.melnetor.elan;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeopleActivity extends Activity implements HttpCallback, View.OnClickListener {
	// UI References
	private ImageButton backButton = null;
    /**
     * Shown while there is no one to rate. Each batch reply makes either this or estimateLayout
     * visible and hides the other.
     */
    private RelativeLayout waitingLayout = null;
    private TextView waitTimeText = null;
    private RelativeLayout estimateLayout = null;
    private ImageView profileImage = null;
    private TextView descriptionText1 = null;
    private TextView descriptionText2 = null;
    private Button dislikeButton = null;
    private Button likeButton = null;
    
    // Variables
	private ElanApplication application = null;
    private HttpClient http = null;
    private FirebaseAnalytics analytics = null;
    private String appToken = "";
    
    /**
     * Queue of members still to rate; the member at index 0 is the one shown.
     */
    private ArrayList<Member> people = new ArrayList<Member>();
    /**
     * Null until a batch is shown, and null again once the queue empties; while it is null the
     * like and dislike clicks send nothing.
     */
    private Member currentPerson = null;
    
    /**
     * The slide-out started by a click, kept so the action reply can stop it and start the
     * fade-in.
     */
    private YoYo.YoYoString animator = null;
    
    // Handler
    private final PeopleHandler handler = new PeopleHandler(this);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people);
        
        application = ElanApplication.getInstance();
        appToken = application.getAppToken();
        
        http = new HttpClient(this);
        http.setOnHttpCallback(this);
        
        new ElanMessageDialog(this);
        
        // Analytics
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "신규회원", null);
        
        // UI 초기화
        backButton = (ImageButton) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        
        waitingLayout = (RelativeLayout) findViewById(R.id.layoutWating);
        
        waitTimeText = (TextView) findViewById(R.id.txtWatingTime);
        
        estimateLayout = (RelativeLayout) findViewById(R.id.layoutEstimate);
        
        profileImage = (ImageView) findViewById(R.id.imgProfile);
        
        descriptionText1 = (TextView) findViewById(R.id.txtUserDesc1);
        
        descriptionText2 = (TextView) findViewById(R.id.txtUserDesc2);
        
        dislikeButton = (Button) findViewById(R.id.btnDislike);
        dislikeButton.setOnClickListener(this);
        
        likeButton = (Button) findViewById(R.id.btnLike);
        likeButton.setOnClickListener(this);
        
        // Start Request Process
        requestNewPeople();
    }
    
    protected void requestNewPeople() {
    	try {
    		// The URL is host + new-member path + app token; the reply returns as
    		// REQUEST_CODE_USER_NEW_MEMBER.
    		String url = String.format("%s%s/%s", ApiUrls.getHost(this), getString(R.string.user_new_url), appToken);
    		http.sendGetRequest(url, "", ApiUrls.REQUEST_CODE_USER_NEW_MEMBER);
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Sends the member's idx and uid with the action string ("Y" from the like button, "N" from
     * dislike); the reply returns as REQUEST_CODE_USER_ACTION.
     */
    protected void sendAction(String idx, String uid, String action) {
    	try {
    		String url = String.format("%s%s", ApiUrls.getHost(this), getString(R.string.user_new_action));
    		String reqData = JsonRequests.memberNewOk(appToken, idx, uid, action);
    		http.sendRequest(url, reqData, ApiUrls.REQUEST_CODE_USER_ACTION);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Shows people.get(0) and makes it currentPerson. On an empty queue get throws and is only
     * logged, so callers check the size first. Example: nickname "n1", gender "F" and age "30"
     * give line1 "n1 (<female label>, 30)"; any gender other than "F" uses the male label.
     */
    protected void showCurrentPerson() {
    	try {
    		currentPerson = people.get(0);
    		
    		Picasso.get()
				.load(Uri.parse(currentPerson.getProfileUrl()))
				.fit()
				.placeholder(R.drawable.bg_s_card_on_profile)
				.into(profileImage);
			
    		String gender = "";
	    	if(currentPerson.getGender().equals("F")) {
	    		gender = getString(R.string.gender_female);
	    	}
	    	else {
	    		gender = getString(R.string.gender_male);
	    	}
    		String line1 = String.format(
    				"%s (%s, %s)", 
    				currentPerson.getNickname(),
    				gender,
    				currentPerson.getAge()
    			);
    		descriptionText1.setText(line1);
			
    		String line2 = currentPerson.getDescription();
			descriptionText2.setText(line2);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
			
		case R.id.btnDislike:
			// The slide-out plays even when no one is shown, but an action is sent only for a
			// non-null currentPerson.
			animator = YoYo.with(Techniques.SlideOutLeft)
				.duration(500)
				.repeat(0)
				.playOn(estimateLayout);
			if(currentPerson == null) {
				break;
			}
			sendAction(currentPerson.getIdx(), currentPerson.getUid(), "N");
			break;
			
		case R.id.btnLike:
			animator = YoYo.with(Techniques.SlideOutRight)
				.duration(500)
				.repeat(0)
				.playOn(estimateLayout);
			if(currentPerson == null) {
				break;
			}
			sendAction(currentPerson.getIdx(), currentPerson.getUid(), "Y");
			break;
		}
	}
    
    @Override
	public void onJsonResult_HTTP(String jsonString, int requestCode) {
		// Wraps the body under "data", with what set to the request code, so handleResponse runs
		// on the handler's thread rather than in the HTTP callback.
		Message response = handler.obtainMessage();
    	response.what = requestCode;
    	
    	Bundle bundle = new Bundle();
    	bundle.putString("data", jsonString);
    	response.setData(bundle);
    	
    	handler.sendMessage(response);
	}

    /**
     * Holds the activity weakly; a response that arrives after the activity is gone is dropped.
     */
    private static class PeopleHandler extends Handler {
    	private final WeakReference<PeopleActivity> activityRef;
    	
    	public PeopleHandler(PeopleActivity activity) {
    		this.activityRef = new WeakReference<PeopleActivity>(activity);
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		PeopleActivity activity = activityRef.get();
    		if(activity != null) {
    			activity.handleResponse(msg);
    		}
    	}
    }
    
    private void handleResponse(Message msg) {
		switch(msg.what) {
		case ApiUrls.REQUEST_CODE_USER_NEW_MEMBER: // 신규 회원 목록에 대한 처리
			Bundle bundle = msg.getData();
			String response = bundle.getString("data");
			
			try {
				JSONObject jsonObj = new JSONObject(response);
				if (jsonObj.getString("rsCode").equals("0")) {
					JSONArray data = jsonObj.getJSONArray("aLists");
					
					// Each batch replaces the queue rather than adding to it. If any element lacks
					// a key, the parse throws before the layouts are switched.
					people.clear();
					for(int i = 0; i < data.length(); i++) {
						JSONObject person = data.getJSONObject(i);
						
						String idx = person.getString("idx");
						String uid = person.getString("fuidx");
						String nickname = person.getString("nickname");
						String age = person.getString("age");
						String gender = person.getString("sex");
						String photo = person.getString("photo");
						String info = person.getString("info");
						
						Member member = new Member();
						member.setIdx(idx);
						member.setUid(uid);
						member.setNickname(nickname);
						member.setAge(age);
						member.setGender(gender);
						member.setProfileUrl(photo);
						member.setDescription(info);
						
						people.add(member);
					}
					
					// An empty batch shows the waiting layout and leaves currentPerson unchanged.
					if(people.size() > 0) {
						estimateLayout.setVisibility(View.VISIBLE);
						waitingLayout.setVisibility(View.GONE);
						showCurrentPerson();
					}
					else {
						estimateLayout.setVisibility(View.GONE);
						waitingLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			break;
			
		case ApiUrls.REQUEST_CODE_USER_ACTION:
			Bundle dataBundle = msg.getData();
			String responseString= dataBundle.getString("data");
			try {
				JSONObject jsonObj = new JSONObject(responseString);
				String rsCode = jsonObj.getString("rsCode");
				
				if (rsCode.equals("0")) {
					// animator is null only if no button was clicked. stop(true) ends the
					// slide-out and resets the layout before the fade-in starts.
					if(animator != null) {
						animator.stop(true);
						animator = YoYo.with(Techniques.FadeInDown)
							.duration(500)
							.repeat(0)
							.playOn(estimateLayout);
					}
					
					if(currentPerson != null) {
						// currentPerson is the same object taken from index 0, so remove drops the
						// head of the queue.
						people.remove(currentPerson);
					}
					if(people.size() > 0) {
						showCurrentPerson();
					}
					else {
						// The queue is empty, so the next batch is fetched. Until it arrives,
						// there is no current person to act on.
						currentPerson = null;
						requestNewPeople();
					}
					
					// update cherry
					int newCherry = jsonObj.getInt("cherry");
					// The queue has already moved on, so a failure reading either value only skips
					// the cherry update. Example: reply cherry 15 and stored "12" give addCherry
					// 3, so a toast shows "3" and "15" is written back. If the new value is not
					// higher, nothing is stored.
					int oldCherry = Integer.valueOf(application.readPoint());
					int addCherry = newCherry - oldCherry;
					if(addCherry > 0) {
						String message = String.format(getString(R.string.msg_add_cherry), String.valueOf(addCherry));
						Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
						application.writePoint(String.valueOf(newCherry));
					}
				}
				else if(rsCode.equals("10900")) {
					if(animator != null) {
						animator.stop(true);
						animator = YoYo.with(Techniques.FadeInDown)
							.duration(500)
							.repeat(0)
							.playOn(estimateLayout);
					}
					
					if(currentPerson != null) {
						people.remove(currentPerson);
					}
					if(people.size() > 0) {
						showCurrentPerson();
					}
					else {
						currentPerson = null;
						requestNewPeople();
					}
				}
				else {
					// Show Error Message
					String message = jsonObj.getString("message");
					// For any other code the queue and currentPerson are left unchanged.
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			break;
		}
    }
}

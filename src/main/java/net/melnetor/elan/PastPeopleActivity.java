/*
 * Loads a list of past contacts and shows it as date header rows mixed with person cards, in the
 * order the server sends them. onCreate requests page 1, and the HTTP callback forwards the JSON
 * to PastPeopleHandler. The handler rebuilds the adapter and switches between the list and an
 * empty-text view. Tapping a person card opens ProfileActivity for that uid, while header rows
 * ignore taps.
 */
package net.melnetor.elan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;

public class PastPeopleActivity extends Activity implements HttpCallback, View.OnClickListener, AdapterView.OnItemClickListener {
	// UI References
	private ImageButton backButton = null;
    private ListView listView = null;
    private TextView emptyText = null;
    
    // Variables
	private ElanApplication application = null;
    private HttpClient http = null;
    private FirebaseAnalytics analytics = null;
    private String appToken = "";
    /**
     * Holds both kinds of ListEntry: TYPE_LABEL date headers and TYPE_CARD people, told apart by
     * getType.
     */
    private PastPeopleAdapter adapter = null;
    
    // Handler
    private final PastPeopleHandler handler = new PastPeopleHandler();
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_past_people);
        
        application = ElanApplication.getInstance();
        appToken = application.getAppToken();
        
        http = new HttpClient(this);
        http.setOnHttpCallback(this);
        
        // Analytics
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "스쳐간 인연", null);
        
        // UI 초기화
        backButton = (ImageButton) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        
        adapter = new PastPeopleAdapter(this, R.layout.view_past_people);
        
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(scrollListener);
        
        emptyText = (TextView) findViewById(R.id.txtEmpty);
        
        // 초기 데이터 로딩
        loadPage("1");
    }
    
    /**
     * Takes the page number as a string and builds host + list path + app token + page; the reply
     * returns as REQUEST_CODE_NEAR_LIST. RefreshListener also calls this with "1".
     */
    protected void loadPage(String page) {
    	try {
    		String url = String.format("%s%s/%s/%s", ApiUrls.getHost(this), getString(R.string.near_people_list), appToken, page);
    		http.sendGetRequest(url, "", ApiUrls.REQUEST_CODE_NEAR_LIST);
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView v, int state) {
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			try {
				if (listView != null && listView.getChildCount() != 0) {
					listView.getChildAt(0).getTop();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Date header rows sit in the same adapter as people and open nothing. Any exception
			// here is only logged.
			if (adapter.getItem(position).getType() == ListEntry.TYPE_LABEL) {
				return;
			}
			Member data = adapter.getItem(position);
			
			Intent profileIntent = new Intent(this, ProfileActivity.class);
			profileIntent.putExtra(ProfileActivity.KEY_UID, data.getUid());
			startActivity(profileIntent);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onJsonResult_HTTP(String jsonString, int requestCode) {
		// Packs the body under "data", with what set to the request code, and posts it so the list
		// is changed on the handler's thread rather than in the HTTP callback.
		Message response = handler.obtainMessage();
    	response.what = requestCode;
    	
    	Bundle bundle = new Bundle();
    	bundle.putString("data", jsonString);
    	response.setData(bundle);
    	
    	handler.sendMessage(response);
	}
	
	private class PastPeopleHandler extends Handler {
    	@Override
    	public void handleMessage(Message msg) {
    		if(msg.what == ApiUrls.REQUEST_CODE_NEAR_LIST) {
    			Bundle bundle = msg.getData();
    			String response = bundle.getString("data");
    			
    			try {
    				JSONObject jsonObj = new JSONObject(response);
    				// Any rsCode other than "0" leaves the current list as it is.
    				if (jsonObj.getString("rsCode").equals("0")) {
    					String type = "";
    					String idx = "";
    					String uid = "";
    					String nickname = "";
    					String age = "";
    					String gender = "";
    					String date = "";
    					String profileUrl = "";
    					String info = "";
    					String latitude = "";
						String longitude = "";
    					ListEntry entry = null;
    					
    					JSONArray aData = jsonObj.getJSONArray("aLists");
    					
    					// The adapter is cleared on every successful reply, so each load replaces
    					// the list instead of adding to it. An empty aLists array hides the list
    					// and shows emptyText.
    					adapter.clear();
    					if(aData.length() > 0) {
    						listView.setVisibility(View.VISIBLE);
    						emptyText.setVisibility(View.GONE);
    					}
    					else {
    						listView.setVisibility(View.GONE);
    						emptyText.setVisibility(View.VISIBLE);
    					}
    					
    					// Example: three elements, a "date" one followed by two people, produce
    					// one header and then two cards, in that order.
    					for (int i = 0; i < aData.length(); i++) {
    						JSONObject itemData = aData.getJSONObject(i);
    						type = itemData.getString("type");
    						
    						// Only type "date" makes a header, taking its text from "to_date";
    						// every other type is read as a person.
    						if(type.equals("date")) {
    							date = itemData.getString("to_date");
	    						entry = new ListEntry();
	    						entry.setType(ListEntry.TYPE_LABEL);
	    						entry.setDate(date);
	    						adapter.add(entry);
	    					}
	    					else {
	    						// Each key is read with getString, so a card missing any of them
	    						// throws. The catch below ends the loop there, and entries already
	    						// added stay in the adapter.
	    						idx = itemData.getString("idx");
	    						// The server's "fuidx" becomes the uid later passed to
	    						// ProfileActivity, "sex" becomes the gender and "info" the
	    						// description.
	    						uid = itemData.getString("fuidx");
	    						nickname = itemData.getString("nickname");
	    						profileUrl = itemData.getString("photo");
	    						age = itemData.getString("age");
	    						gender = itemData.getString("sex");
								date = itemData.getString("date");
	    						latitude = itemData.getString("latitude");
	    						longitude = itemData.getString("longitude");
	    						info = itemData.getString("info");
	    						
	    						entry = new ListEntry();
	    						entry.setType(ListEntry.TYPE_CARD);
	    						
	    						entry.setIdx(idx);
	    	    				entry.setUid(uid);
	    	    				entry.setNickname(nickname);
	    	    				entry.setAge(age);
	    	    				entry.setGender(gender);
	    	    				entry.setProfileUrl(profileUrl);
	    	    				entry.setDescription(info);
								entry.setDate(date);
	    	    				entry.setLatitude(latitude);
	    	    				entry.setLongitude(longitude);
	    	    				
	    	    				adapter.add(entry);
    	    				}
    					}
    					
    					// Refreshes the list once, after all entries are added.
    					adapter.notifyDataSetChanged();
    				}
    			}
    			catch(Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }
}

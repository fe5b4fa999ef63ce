/*
 * Fetches, for the current app token, the list of members who rated the user and shows them as
 * cards in a grid, with a text view in its place when the list is empty. onCreateView builds the
 * HTTP client, registers this fragment as its callback, sets up the grid and adapter, and only
 * then sends the request, because the response handler writes to those views. The HTTP callback
 * wraps the raw JSON in a Message for a Handler, and parseResponse then fills the adapter on the
 * handler's thread. Tapping a card opens that member's profile.
 */
package net.melnetor.elan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstimateMeFragment extends Fragment implements HttpCallback, View.OnClickListener, AdapterView.OnItemClickListener {

	private ElanApplication application = null;
	private HttpClient httpClient = null;
	private FirebaseAnalytics firebaseAnalytics = null;
	private String appToken = "";
	private ExpandableHeightGridView gridView = null;
	private CardAdapter2 adapter = null;
	private TextView txtEmpty = null;
	
	private final EstimateMeHandler mHandler = new EstimateMeHandler(this);
	/**
	 * Holds the fragment only weakly, so a pending response does not keep a destroyed fragment
	 * alive; once it has been collected the message is dropped.
	 */
	private static class EstimateMeHandler extends Handler {
        private final WeakReference<EstimateMeFragment> mFragment;

        public EstimateMeHandler(EstimateMeFragment fragment) {
            mFragment = new WeakReference<EstimateMeFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
        	EstimateMeFragment fragment = mFragment.get();
        	if (fragment != null) {
                fragment.parseResponse(msg);
            }
        }
    };
    
	private void parseResponse(Message pMessage)
	{
		// Only REQUEST_CODE_ESTIMATE_LIST is handled; any other code is ignored.
		switch (pMessage.what) {
		
		// 나를 평가한 친구 목록요청 응답
		case ApiUrls.REQUEST_CODE_ESTIMATE_LIST:
			String response = pMessage.getData().getString("data");
			try 
			{
				JSONObject json = new JSONObject(response);
				String code = json.getString("rsCode");
				// Only rsCode "0" counts as success; any other code leaves the grid and the empty
				// text untouched.
				if (code.equals("0"))
				{
					JSONArray array = json.getJSONArray("aLists");
					int count = array.length();
					if (count > 0)
					{
						gridView.setVisibility(View.VISIBLE);
						txtEmpty.setVisibility(View.GONE);
					}
					else
					{
						gridView.setVisibility(View.GONE);
						txtEmpty.setVisibility(View.VISIBLE);
					}
					// Each entry is appended without clearing the adapter first, so a second
					// response adds to the cards already shown; a missing key throws
					// JSONException, and entries added before it stay.
					for (int i=0; i<array.length(); i++) 
					{
						JSONObject object = array.getJSONObject(i);
						String uid = object.getString("fuidx");
                        String nickname = object.getString("nickname");
						String sex = object.getString("sex");
                        String age = object.getString("age");
                        String profile = object.getString("photo");
						Member item = new Member();
						item.setUid(uid);
						item.setNickname(nickname);
						item.setGender(sex);
						item.setAge(age);
						item.setProfileUrl(profile);
						adapter.add(item);
					}
					adapter.notifyDataSetChanged();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		}
	}
	
	// 나를 평가한 친구 목록요청
	protected void loadEstimates(String pPageNo)
	{
		try
		{
			String servers = ApiUrls.getHost(getActivity());
			String estimateUrl = getString(R.string.estimate_me_url);
			// Builds host + estimate path + "/" + token, so a path "/est" with token "abc" gives
			// "<host>/est/abc"; the request carries no body.
			String url = String.format("%s%s/%s", servers, estimateUrl, appToken);
			String data = "";
			httpClient.sendGetRequest(url, data, ApiUrls.REQUEST_CODE_ESTIMATE_LIST);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View pViewTarget) {
		int nViewId = pViewTarget.getId();
	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) 
	{
		ViewGroup vwBg = (ViewGroup) pInflater.inflate(R.layout.fragment_tab_esttome, null);
		
		application = ElanApplication.getInstance();
		appToken = application.getAppToken();
		
		// 네트워크 객체 생성 및 콜백 등록
		httpClient = new HttpClient(getActivity());
		httpClient.setOnHttpCallback(this);
		
		firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		firebaseAnalytics.setCurrentScreen(getActivity(), "나를 평가한 사람", null);
				
		// 그리드 뷰 초기화
		adapter = new CardAdapter2(getActivity(), R.layout.view_grid_dating_front);
		gridView = (ExpandableHeightGridView) vwBg.findViewById(R.id.gridView);
		gridView.setExpanded(false);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		
		// 목록이 없을 때 뷰
		txtEmpty = (TextView) vwBg.findViewById(R.id.txtEmpty);

		// Runs last, after gridView, adapter and txtEmpty are assigned, because parseResponse uses
		// all three.
		loadEstimates("0");
		
		return vwBg;
	}

	@Override
	public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) 
	{
		try
		{
			Member item = adapter.getItem(pPosition);
			Intent intent = new Intent(getActivity(), ProfileActivity.class);
			intent.putExtra(ProfileActivity.KEY_UID, item.getUid());
			startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onJsonResult_HTTP(String pResult, int pCode) {
		// Moves the result into a Bundle under "data", the key parseResponse reads, and posts it
		// with the request code as what.
		Message msg = mHandler.obtainMessage();
		msg.what = pCode;
		Bundle bundle = new Bundle();
		bundle.putString("data", pResult);
		msg.setData(bundle);	
		mHandler.sendMessage(msg);
	}
}

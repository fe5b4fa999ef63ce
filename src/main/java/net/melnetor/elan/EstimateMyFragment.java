/*
 * Fetches the members the user has rated and shows them as cards in a grid, with a text view in
 * its place when the list is empty. A spinner dialog that cannot be cancelled is shown once the
 * request is sent and dismissed when the answer arrives. onCreateView wires the HTTP client,
 * analytics screen, adapter and grid before calling loadEstimates. The HTTP callback posts the raw
 * JSON to a Handler, and parseResponse then dismisses the dialog, parses the body and appends a
 * Member per entry to the adapter. Tapping a card opens that member's profile by uid.
 */
package net.melnetor.elan;

import android.app.ProgressDialog;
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

public class EstimateMyFragment extends Fragment implements HttpCallback, View.OnClickListener, AdapterView.OnItemClickListener {

	private ElanApplication application = null;
	private HttpClient httpClient = null;
	private FirebaseAnalytics firebaseAnalytics = null;
	private String appToken = "";
	private ExpandableHeightGridView gridView = null;
	private CardAdapter2 adapter = null;
	private TextView txtEmpty = null;
	private ProgressDialog dialog = null;
	
	private final EstimateMyHandler mHandler = new EstimateMyHandler(this);
	/**
	 * Keeps the fragment through a WeakReference, so a response that arrives after the fragment is
	 * gone is simply dropped.
	 */
	private static class EstimateMyHandler extends Handler {
        private final WeakReference<EstimateMyFragment> mFragment;

        public EstimateMyHandler(EstimateMyFragment fragment) {
            mFragment = new WeakReference<EstimateMyFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
        	EstimateMyFragment fragment = mFragment.get();
        	if (fragment != null) {
                fragment.parseResponse(msg);
            }
        }
    };
    
	private void parseResponse(Message pMessage)
	{
		switch (pMessage.what) {
		
		// 평가한 친구 목록요청 응답
		case ApiUrls.REQUEST_CODE_ESTIMATE_LIST:
			
			// The spinner is dismissed before parsing, so it also closes when the body is
			// malformed or rsCode is not "0".
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
			
			String response = pMessage.getData().getString("data");
			try 
			{
				JSONObject json = new JSONObject(response);
				String code = json.getString("rsCode");
				if (code.equals("0"))
				{
					JSONArray array = json.getJSONArray("aLists");
					int count = array.length();
					// An empty aLists hides the grid and shows txtEmpty; a non-empty one does the
					// reverse, set once before the entries are added.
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
					// Entries are appended to what the adapter already holds, so a repeated load
					// shows the earlier cards again; a missing field throws JSONException, and the
					// entries added before it stay.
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
	
	protected void showProgress()
	{
		// Posted to the UI thread because dialogs must be created and shown there; the dialog is
		// built once, then reused.
		getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (dialog == null)
        		{
        			dialog = new ProgressDialog(getActivity(), R.style.MyTheme);
        			// Not cancellable, so it stays until parseResponse dismisses it.
        			dialog.setCancelable(false);
        			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        		}
        		if (!dialog.isShowing())
        		{
        			dialog.show();
        		}
            }
        });
	}
	
	// 평가한 친구 목록요청
	protected void loadEstimates(String pPageNo)
	{
		try
		{
			String servers = ApiUrls.getHost(getActivity());
			String estimateUrl = getString(R.string.estimate_my_url);
			// Host, then the path for members the user rated, then "/" and the app token; pPageNo
			// does not enter the URL.
			String url = String.format("%s%s/%s", servers, estimateUrl, appToken);
			String data = "";
			httpClient.sendGetRequest(url, data, ApiUrls.REQUEST_CODE_ESTIMATE_LIST);
			// Called after the request is sent; the dialog is then shown on the UI thread.
			showProgress();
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
		ViewGroup vwBg = (ViewGroup) pInflater.inflate(R.layout.fragment_tab_estforyou, null);
		
		application = ElanApplication.getInstance();
		appToken = application.getAppToken();
		
		// 네트워크 객체 생성 및 콜백 등록
		httpClient = new HttpClient(getActivity());
		httpClient.setOnHttpCallback(this);
		
		firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		firebaseAnalytics.setCurrentScreen(getActivity(), "내가 평가한 사람", null);
				
		// 그리드 뷰 초기화
		adapter = new CardAdapter2(getActivity(), R.layout.view_grid_dating_front);
		gridView = (ExpandableHeightGridView) vwBg.findViewById(R.id.gridView);
		gridView.setExpanded(false);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		
		// 목록이 없을 때 뷰
		txtEmpty = (TextView) vwBg.findViewById(R.id.txtEmpty);

		// Called last so the grid, adapter and empty view already exist when the response is
		// parsed.
		loadEstimates("0");
		
		return vwBg;
	}

	@Override
	public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) 
	{
		try
		{
			// The position is taken as an index into the adapter, and the member's uid goes to
			// ProfileActivity under KEY_UID.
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
		// Hands the result to the handler under the key "data", with the request code as what so
		// parseResponse can pick the right branch.
		Message msg = mHandler.obtainMessage();
		msg.what = pCode;
		Bundle bundle = new Bundle();
		bundle.putString("data", pResult);
		msg.setData(bundle);	
		mHandler.sendMessage(msg);
	}
}

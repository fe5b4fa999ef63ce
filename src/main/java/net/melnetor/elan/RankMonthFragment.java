/*
 * Builds the monthly ranking tab: onCreateView inflates the layout, reads the app token, creates
 * an HttpClient that calls back into this fragment and logs the screen to Firebase Analytics. HTTP
 * results reach onJsonResult_HTTP, which wraps the response text and request code in a Message for
 * the handler. The handler passes the Message to onRankResult on its own thread. Only
 * REQ_RANK_FIREBASE_RT is handled there: when rsCode is "0", a Member is built from each entry of
 * the aLists array.
 */
package net.melnetor.elan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankMonthFragment extends Fragment implements HttpCallback, View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Comes back as msgwhat and, as Message.what, picks the branch in onRankResult.
	 */
	private static final int REQ_RANK_FIREBASE_RT	= 3002;

	// 앱 시스템
	private ElanApplication app = null;

	private String token = "";
	private HttpClient httpRequest = null;

	private FirebaseAnalytics analytics = null;

	private boolean loading = false;

	private String pageNo = "1";
	private String pageSize = "1";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tab_rankmonth, null);

		app = ElanApplication.getInstance();
		token = app.getAppToken();

		httpRequest = new HttpClient(getActivity());
		httpRequest.setOnHttpCallback(this);

		analytics = FirebaseAnalytics.getInstance(getActivity());
		analytics.setCurrentScreen(getActivity(), "월간랭킹", null);

		return rootView;
	}

	@Override
	public void onClick(View v)
	{
		v.getId();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{

	}

	@Override
	public void onJsonResult_HTTP(String result, int msgwhat)
	{
		// The response travels in the bundle under "data", the key onRankResult reads back.
		Message msg = handler.obtainMessage();
		msg.what = msgwhat;

		Bundle bundle = new Bundle();
		bundle.putString("data", result);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Static with a weak reference, so queued messages do not keep a destroyed fragment in memory;
	 * once it is collected, messages are dropped.
	 */
	private static class ResultHandler extends Handler
	{
		private final WeakReference<RankMonthFragment> fragmentRef;

		public ResultHandler(RankMonthFragment fragment) {
			fragmentRef = new WeakReference<RankMonthFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			RankMonthFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.onRankResult(msg);
			}
		}
	};

	/**
	 * Created with the fragment, so it is bound to the Looper of the thread that constructs the
	 * fragment, before any request is made.
	 */
	private final ResultHandler handler = new ResultHandler(this);

	private void onRankResult(Message msg)
	{
		String result = "";
		Bundle bundle = null;

		// Any other what value is ignored.
		switch (msg.what)
		{
			case REQ_RANK_FIREBASE_RT: {
				bundle = msg.getData();
				result = bundle.getString("data");

				try {
					JSONObject jobj = new JSONObject(result);
					// A missing rsCode throws JSONException, which is caught below; any value
					// other than "0" leaves the result unused.
					String rsCode = jobj.getString("rsCode");
					if (rsCode.equals("0"))
					{
						JSONArray jarr = jobj.getJSONArray("aLists");
						for (int i = 0; i < jarr.length(); i++) {
							JSONObject itemobj = jarr.getJSONObject(i);

							// Every key is required; a missing one stops the loop at that entry,
							// after earlier entries were handled.
							String fuidx = itemobj.getString("fuidx");
							String nickname = itemobj.getString("nickname");
							String sex = itemobj.getString("sex");
							String age = itemobj.getString("age");
							String profile = itemobj.getString("photo");

							Member n = new Member();
							n.setUid(fuidx);
							n.setNickname(nickname);
							n.setGender(sex);
							n.setAge(age);
							n.setProfileUrl(profile);
						}
					}
				} catch (Exception e){
					e.printStackTrace();
				}

			} break;
		}
	}




}

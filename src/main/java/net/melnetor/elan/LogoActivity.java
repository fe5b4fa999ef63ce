/*
 * Decides at start-up which screen comes next. A chain of handler messages first fetches Firebase
 * Remote Config to learn whether the service is running. If no app token is stored, it opens
 * LoginActivity. Otherwise it sends the stored token, with device and location data, to the server
 * for validation. The server reply comes back through onJsonResult_HTTP into the same handler,
 * which picks the next screen from nextGo. When the service is flagged as stopped, an OK dialog
 * appears, and confirming it finishes the activity.
 */
package net.melnetor.elan;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Start screen that checks whether the service runs and validates the stored login.
 */
public class LogoActivity extends Activity implements HttpCallback, ElanDialogListener {

	private EditText keyInput;

	private ElanApplication app = null;
	private HttpClient httpClient = null;
	private FirebaseAnalytics analytics = null;
	/**
	 * A single OK-type dialog; its message number tells elanDialogClickOk which action to take.
	 */
	private ElanMessageDialog dialog = null;
	private FirebaseRemoteConfig remoteConfig = null;

	/**
	 * Every step of the chain, HTTP replies included, is handled by dispatchMessage through this
	 * handler.
	 */
	private final LogoHandler handler = new LogoHandler(this);

	/**
	 * The weak reference lets the activity be collected while messages are still pending; such
	 * messages are then ignored.
	 */
	private static class LogoHandler extends Handler {

		private final WeakReference<LogoActivity> activityRef;

		public LogoHandler(LogoActivity activity) {
			activityRef = new WeakReference<LogoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LogoActivity activity = activityRef.get();
			if (activity != null) {
				activity.dispatchMessage(msg);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logo);

		app = ElanApplication.getInstance();
		httpClient = new HttpClient(this);
		httpClient.setOnHttpCallback(this);

		analytics = FirebaseAnalytics.getInstance(this);
		analytics.setCurrentScreen(this, "로고", null);

		keyInput = (EditText) findViewById(R.id.edtKey);

		dialog = new ElanMessageDialog(this);
		dialog.setDialogType(ElanMessageDialog.ELAN_DIALOG_TYPE_OK);
		dialog.setListener(this);

		remoteConfig = FirebaseRemoteConfig.getInstance();

		ElanUtils.getFirebaseToken();
		// Starts the chain: 101 fetches remote config, 1000 checks the stored token,
		// REQUEST_CODE_CHECK_LOGIN handles the server's answer.
		handler.sendEmptyMessage(101);
	}

	/**
	 * Repackages the HTTP body under the key data with the request code as what, so a
	 * REQUEST_CODE_CHECK_LOGIN reply reaches its case in dispatchMessage.
	 */
	@Override
	public void onJsonResult_HTTP(String result, int requestCode) {
		Message msg = handler.obtainMessage();
		msg.what = requestCode;
		Bundle data = new Bundle();
		data.putString("data", result);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void dispatchMessage(Message msg) {
		switch (msg.what) {
			case 101: // check server is running

				fetchRemoteConfig();
				break;

			case 1000:
				String token = app.getAppToken();
				// An empty stored token means there was no earlier login, so the server check is
				// skipped and the login screen opens.
				if (token.length() == 0) {
					Intent intent = new Intent(
							LogoActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
				else {
					// The validation URL is the configured host followed by the login_check_url
					// string resource.
					String serverUrl = String.format("%s%s",
							ApiUrls.getHost(LogoActivity.this),
							getString(R.string.login_check_url));

					String fcmToken = app.readFirebaseToken();
					String userTimeZone = AudioPrefs.getTimeZone();
					String deviceId = app.readDeviceId();
					String language = AudioPrefs.getLanguage();
					String country = AudioPrefs.getCountry();

					int clientVersionCode = AudioPrefs.getVersionCode(this);
					String clientVersion = AudioPrefs.getVersionName(this);

					Location location = app.getCurrentLocation();
					String userLatitude = String.valueOf(location.getLatitude());
					String userLongitude = String.valueOf(location.getLongitude());
					String params = JsonRequests.loginCheck(token, fcmToken,
							country, language, userTimeZone,
							userLatitude, userLongitude,
							"", deviceId, clientVersionCode, clientVersion);

					// REQUEST_CODE_CHECK_LOGIN routes the response back to the case below.
					httpClient.sendRequest(serverUrl, params, ApiUrls.REQUEST_CODE_CHECK_LOGIN);
				}
				break;

			case ApiUrls.REQUEST_CODE_CHECK_LOGIN:
				String userInfo = msg.getData().getString("data");
				try {
					JSONObject jsonResult = new JSONObject(userInfo);
					String resultCode = jsonResult.getString("rsCode");
					if (resultCode.equals("0")) {
						String nextGo = jsonResult.getString("nextGo");
						String appToken = jsonResult.getString("token");
						// The server may return a new token, and it is written only when it
						// differs from the stored one.
						if (!appToken.equals(app.getAppToken())) {
							app.writeAppToken(appToken);
						}

						// Unlike LoginActivity, nextGo here can also lead back to LoginActivity.
						Intent intent = null;
						if (nextGo.equals(ScreenNames.SCREEN_MAIN)) {
							intent = new Intent(this, MainActivity.class);
						}
						else if (nextGo.equals(ScreenNames.SCREEN_CONTRACT)) {
							intent = new Intent(this, ContractActivity.class);
						}
						else if (nextGo.equals(ScreenNames.SCREEN_LOGIN)) {
							intent = new Intent(this, LoginActivity.class);
						}
						else if (nextGo.equals(ScreenNames.SCREEN_MEMBERSHIP)) {
							intent = new Intent(this, MembershipActivity.class);
						}

						startActivity(intent);
						finish();
					}
					else {
						// A non-zero rsCode shows the server's message and leaves this screen
						// open, which ends the chain.
						String message = jsonResult.getString("message");
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * Fetches with a 600-second cache window, so a fetch within ten minutes of the last one may be
	 * answered from cache. An exception in the completion listener and a failed fetch both post
	 * step 1000, so config errors do not halt start-up.
	 */
	protected void fetchRemoteConfig()
	{
		long cacheTimeout = 600L;
		remoteConfig.fetch(cacheTimeout)
				.addOnCompleteListener(this, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						try {
							if (task.isSuccessful()) {
								// Only a successful fetch is activated and read here; a failed
								// one is left to the failure listener below.
								remoteConfig.activateFetched();
							}
							else {
								return;
							}
							// The stop dialog is tagged MESSAGE_SERVICE_STOP; elanDialogClickOk finishes
							// the activity on that code.
							if (remoteConfig.getBoolean("isServiceRun")) {
								handler.sendEmptyMessage(1000);
							}
							else {
								String message = getString(R.string.msg_server_stop);
								dialog.setMessage(message);
								dialog.setMessageNo(ElanMessageDialog.MESSAGE_SERVICE_STOP);
								dialog.show();
							}
						}
						catch(Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(1000);
						}
					}
		})
		.addOnFailureListener(this, new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				handler.sendEmptyMessage(1000);
			}
		});
	}

	@Override
	public void elanDialogClickYes(int requestCode) {

	}

	@Override
	public void elanDialogClickNo(int requestCode) {

	}

	/**
	 * Only the service-stop dialog acts on OK, and it closes this screen.
	 */
	@Override
	public void elanDialogClickOk(int requestCode) {
		if (requestCode == ElanMessageDialog.MESSAGE_SERVICE_STOP) {
			finish();
		}
	}
}

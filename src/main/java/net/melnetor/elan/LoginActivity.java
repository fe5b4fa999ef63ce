/*
 * Signs a user in through Kakao, Facebook, Google or Firebase anonymous auth, then registers that
 * identity with the app's own server. Each provider path ends in requestSnsLogin with a one-letter
 * provider code, an id and an email. That method adds device, locale, push token and location data
 * and sends the login request through HttpClient. The reply comes back on onJsonResult_HTTP and is
 * reposted to LoginHandler. handleLoginResult then stores the returned app token and opens the
 * screen named by nextGo. Provider SDK results arrive in onActivityResult, which passes them to
 * the Facebook and Kakao handlers before it checks the Google request code.
 */
package net.melnetor.elan;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Login screen offering Kakao, Facebook, Google and guest sign-in.
 */
public class LoginActivity extends Activity implements
		View.OnClickListener, HttpCallback {

	/**
	 * Request code for the Google sign-in intent; onActivityResult matches it to send the returned
	 * intent on to firebaseAuthWithGoogle.
	 */
	private int googleSignInRequest = 1000;
	/**
	 * Set to true when the Kakao profile request succeeds.
	 */
	private boolean kakaoLoggedIn;

	private Button guestButton = null;
	private ImageButton kakaoButton = null;
	/**
	 * Kakao SDK login button; the custom kakaoButton triggers it with performClick so the SDK runs
	 * its own login flow.
	 */
	private com.kakao.usermgmt.LoginButton kakaoLoginButton = null;

	private ImageButton facebookButton = null;
	private com.facebook.login.widget.LoginButton facebookLoginButton;
	/**
	 * Facebook login results reach facebookLoginCallback only through this manager, so
	 * onActivityResult must pass every result to it.
	 */
	private CallbackManager facebookCallbackManager = null;

	private ImageButton googleButton = null;

	private KakaoSessionCallback sessionCallback = null;

	private FirebaseAnalytics analytics = null;
	private FirebaseAuth auth = null;
	private GoogleApiClient googleApiClient = null;

	private ElanApplication app = null;
	private HttpClient httpClient = null;

	/**
	 * Created while the activity is built on the UI thread, so it runs on the main looper. It
	 * carries HTTP replies to handleLoginResult and also runs the delayed re-enable of the guest
	 * button.
	 */
	private final LoginHandler handler = new LoginHandler(this);

	/**
	 * Holds the activity only through a WeakReference so queued messages do not keep a finished
	 * screen alive; messages that arrive after the activity is collected are dropped.
	 */
	private static class LoginHandler extends Handler {

		private final WeakReference<LoginActivity> activityRef;

		public LoginHandler(LoginActivity activity) {
			activityRef = new WeakReference<LoginActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LoginActivity activity = activityRef.get();
			if (activity != null) {
				activity.handleLoginResult(msg);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		app = ElanApplication.getInstance();
		httpClient = new HttpClient(this);
		// Replies to sendRequest come back to onJsonResult_HTTP on this activity.
		httpClient.setOnHttpCallback(this);

		auth = FirebaseAuth.getInstance();

		analytics = FirebaseAnalytics.getInstance(this);
		analytics.setCurrentScreen(this, "로그인", null);

		guestButton = (Button) findViewById(R.id.btnGuest);
		guestButton.setOnClickListener(this);

		// Each SDK login button is looked up next to the custom image button that starts its flow.
		kakaoLoginButton = (com.kakao.usermgmt.LoginButton) findViewById(R.id.btnKakaoLogin);
		kakaoButton = (ImageButton) findViewById(R.id.btnKaKao);
		kakaoButton.setOnClickListener(this);

		facebookLoginButton	= (com.facebook.login.widget.LoginButton) findViewById(R.id.btnFacebookLogin);
		facebookButton = (ImageButton) findViewById(R.id.btnFacebook);
		facebookButton.setOnClickListener(this);

		googleButton = (ImageButton) findViewById(R.id.btnGoogle);
		googleButton.setOnClickListener(this);

		// The callback is attached before checkAndImplicitOpen so that a reopened session reaches
		// requestMe; the close that follows ends the current Kakao session.
		sessionCallback = new KakaoSessionCallback();
		Session.getCurrentSession().addCallback(sessionCallback);
		Session.getCurrentSession().checkAndImplicitOpen();
		if (Session.getCurrentSession() != null)
			Session.getCurrentSession().close();

		facebookCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(facebookCallbackManager, facebookLoginCallback);

		// requestIdToken asks Google for an ID token for the web client id; firebaseAuthWithGoogle
		// needs that token to build the Firebase credential.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.default_web_client_id))
				.requestEmail()
				.build();

		// Used only to build the Google sign-in intent in onClick.
		googleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

		ElanUtils.getFirebaseToken();
	}

	/**
	 * The Kakao session outlives this screen, so its callback is taken off again here.
	 */
	@Override
	protected void onDestroy() {
		Session.getCurrentSession().removeCallback(sessionCallback);
		super.onDestroy();
	}

	/**
	 * Every result goes to Facebook first. If the Kakao session consumes it, the method returns.
	 * Otherwise a result carrying googleSignInRequest is decoded into a Google account. getResult
	 * throws ApiException when sign-in failed or was cancelled; that exception is only printed, so
	 * the user stays on this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		facebookCallbackManager.onActivityResult(requestCode, resultCode, data);

		if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == googleSignInRequest) {
			Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				firebaseAuthWithGoogle(result.getResult(ApiException.class));
			} catch (ApiException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each button starts one provider flow, and every flow ends in requestSnsLogin.
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.btnKaKao:
				// Delegates to the SDK button so the Kakao SDK runs the login; the outcome arrives
				// at KakaoSessionCallback.
				kakaoLoginButton.performClick();
				break;

			case R.id.btnFacebook:
				// Only public_profile is requested, so the Graph response may lack email, and
				// facebookLoginCallback then uses an empty string.
				LoginManager.getInstance().logInWithReadPermissions(
						this, Arrays.asList("public_profile"));
				break;

			case R.id.btnGoogle:
				// The result returns through onActivityResult with request code
				// googleSignInRequest.
				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
				startActivityForResult(signInIntent, googleSignInRequest);
				break;

			case R.id.btnGuest:
				// The button stays disabled for 3000 ms so quick repeated taps do not start
				// several anonymous sign-ins; the re-enable runs whether or not sign-in has
				// finished.
				guestButton.setEnabled(false);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						guestButton.setEnabled(true);
					}
				}, 3000);
				// On success the Firebase uid and email go to requestSnsLogin under provider code
				// A with an empty name; a failure only shows a toast.
				auth.signInAnonymously()
					.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(Task<AuthResult> task) {
							if (task.isSuccessful()) {
								FirebaseUser user = auth.getCurrentUser();
								String uid = user.getUid();
								String email = user.getEmail();
								requestSnsLogin("A", uid, email, "");
							}
							else {
								Toast.makeText(LoginActivity.this,
										"Authentication failed.",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				break;
		}
	}

	/**
	 * Called by HttpClient with the raw response body. It reposts the body as a message whose what
	 * is the request code, so handleLoginResult runs on the handler's looper.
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

	private FacebookCallback<LoginResult> facebookLoginCallback = new FacebookCallback<LoginResult>() {

		@Override
		public void onSuccess(LoginResult loginResult) {
			Log.d("FacebookCallback", "facebook login success");
			// The user id is taken here because the Graph callback below receives only the profile
			// JSON.
			final String userId = loginResult.getAccessToken().getUserId();
			GraphRequest request = GraphRequest.newMeRequest(
					AccessToken.getCurrentAccessToken(),
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object, GraphResponse response) {
							try {

								String email = "";
								// When email was not granted it is absent, so the check keeps it
								// empty instead of letting getString throw.
								if (object.has("email")) {
									email = object.getString("email");
								}
								requestSnsLogin("F", userId, email, "");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			Bundle parameters = new Bundle();
			// Fields requested from the Graph me endpoint; of these, only email is read from the
			// response.
			parameters.putString("fields", "id,first_name,last_name,email,gender,birthday");
			request.setParameters(parameters);
			request.executeAsync();
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(FacebookException exception) {
			String error = exception.toString();
		}
	};

	/**
	 * Builds and sends the server login request for any provider and records the account locally.
	 * Each flow passes its own code: K, F, G or A. Only the Kakao flow passes a non-empty name. If
	 * any exception is thrown while the fields are collected, it is printed and nothing is sent or
	 * stored.
	 */
	protected void requestSnsLogin(String provider, String id,
								   String email, String name) {

		try {
			String fcmToken = app.readFirebaseToken();
			String userTimeZone = AudioPrefs.getTimeZone();
			String deviceId = app.readDeviceId();
			String language = AudioPrefs.getLanguage();
			String country = AudioPrefs.getCountry();
			String encodedPhoneNumber = ElanUtils.encodeBase64("");

			Location location = app.getCurrentLocation();
			String latitude = String.valueOf(location.getLatitude());
			String longitude = String.valueOf(location.getLongitude());

			String serverUrl = ApiUrls.userUrl(this);
			String params = JsonRequests.Login((provider),
					id, email, name, fcmToken, userTimeZone, deviceId,
					language, country, latitude, longitude, encodedPhoneNumber);

			httpClient.sendRequest(serverUrl, params, ApiUrls.REQUEST_CODE_USER_LOGIN);
			// Written as soon as sendRequest returns, without waiting for the
			// REQUEST_CODE_USER_LOGIN reply.
			app.writeSNSAccount(provider, id, email, name);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only on the login reply. For example, with rsCode "0", token t and nextGo equal to
	 * SCREEN_MAIN, t is stored, MainActivity opens and this screen finishes. Any other rsCode
	 * leaves the user here with no message, and JSON errors are printed.
	 */
	private void handleLoginResult(Message msg) {
		if (msg.what == ApiUrls.REQUEST_CODE_USER_LOGIN) {
			String response = msg.getData().getString("data");
			try {
				JSONObject jsonResult = new JSONObject(response);
				String resultCode = jsonResult.getString("rsCode");
				if (resultCode.equals("0")) {
					String appToken = jsonResult.getString("token");
					String nextGo = jsonResult.getString("nextGo");
					app.writeAppToken(appToken);

					Intent intent = null;
					if (nextGo.equals(ScreenNames.SCREEN_MAIN)) {
						intent = new Intent(this, MainActivity.class);
					}
					else if (nextGo.equals(ScreenNames.SCREEN_CONTRACT)) {
						intent = new Intent(this, ContractActivity.class);
					}
					else if (nextGo.equals(ScreenNames.SCREEN_MEMBERSHIP)) {
						intent = new Intent(this, MembershipActivity.class);
					}

					startActivity(intent);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Exchanges the Google ID token for a Firebase credential. On success the Firebase uid, not
	 * the Google account id, is sent under provider code G.
	 */
	private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
		AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
		auth.signInWithCredential(credential)
			.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
				@Override
				public void onComplete(Task<AuthResult> task) { if (task.isSuccessful()) {
					FirebaseUser user = auth.getCurrentUser();
					String uid = user.getUid();
					String email = user.getEmail();
					requestSnsLogin("G", uid, email, "");
					}
				}
		});
	}

	/**
	 * Receives the Kakao session events registered in onCreate; an opened session triggers the
	 * profile request.
	 */
	private class KakaoSessionCallback implements ISessionCallback {
		@Override
		public void onSessionOpened() {
			requestMe();
		}

		@Override
		public void onSessionOpenFailed(KakaoException exception) {
		}

		private void requestMe() {

			// On success the numeric Kakao id is converted to a string and sent with the nickname
			// and the account email; the email stays empty when getKakaoAccount is null.
			UserManagement.getInstance().me(null, new MeV2ResponseCallback() {
				@Override
				public void onSessionClosed(ErrorResult errorResult) {
				}

				@Override
				public void onFailure(ErrorResult errorResult) {
					Logger.d("failed to get user info. msg=" + errorResult);
				}

				@Override
				public void onSuccess(MeV2Response result) {
					kakaoLoggedIn = true;

					String id = String.valueOf(result.getId());
					String name = result.getNickname();
					String email = "";

					if (result.getKakaoAccount() != null) {
						email = result.getKakaoAccount().getEmail();
					}

					requestSnsLogin("K", id, email, name);
				}
			});
		}
	}
}

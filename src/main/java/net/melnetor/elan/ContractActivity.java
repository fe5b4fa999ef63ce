/*
 * Shows three terms documents in web views, loaded from the API host, with a checkbox for each and
 * an "all" checkbox that sets the three together. The next button sends the agreement only when
 * all three are checked, always as "Y" for each. The reply comes back through onJsonResult_HTTP
 * and ContractHandler to handleResponse. On rsCode "0" it moves on to MembershipActivity and
 * closes this screen.
 */
package net.melnetor.elan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ContractActivity extends Activity implements HttpCallback, View.OnClickListener {

  private ElanApplication app = null;
  private HttpClient httpRequester = null;
  private FirebaseAnalytics analytics = null;
  private String appToken = "";

  private ImageButton backButton = null;
  private ElanWebView contractWebView = null;
  private ElanWebView personalWebView = null;
  private ElanWebView locationWebView = null;

  private CheckBox basicCheck = null;
  private CheckBox personalCheck = null;
  private CheckBox locationCheck = null;
  private CheckBox allCheck = null;
  private Button nextButton = null;

  private final ContractHandler handler = new ContractHandler(this);

  private void handleResponse(Message msg) {
    try {
      switch (msg.what) {
        // contract agreement sent
        case ApiUrls.REQUEST_CODE_USER_CON_AGREE:
          String strData = msg.getData().getString("data");
          JSONObject jsonObject = new JSONObject(strData);
          String strCode = jsonObject.getString("rsCode");
          // Any other result code leaves the user on this screen with no message.
          if(strCode.equals("0")) {
            Intent intent = new Intent(this, MembershipActivity.class);
            startActivity(intent);
            // Finishing here keeps the back button on the membership screen from returning to the
            // terms.
            finish();
          }
          break;
      }

    } catch ( Exception exc ) {
      exc.printStackTrace();
    }
  }

  protected void agreeContract(String agreeContract, String agreePersonal, String agreeLocation) {
    try {
      String url = String.format("%s%s", ApiUrls.getHost(this), getString(R.string.contract_agree_url));
      String param = JsonRequests.contractAgree(appToken,agreeContract,agreePersonal,agreeLocation);
      httpRequester.sendRequest(url, param, ApiUrls.REQUEST_CODE_USER_CON_AGREE);
    } catch ( Exception exc ) {
      exc.printStackTrace();
    }
  }

  @Override
  public void onClick(View v) {
    switch( v.getId() ) {
      case R.id.btnBack:
        finish();
        break;

      case R.id.btnNext:
        // The server is called only when every box is ticked, which is why the arguments are fixed
        // at "Y".
        if(basicCheck.isChecked() && personalCheck.isChecked() && locationCheck.isChecked()){
          agreeContract("Y","Y","Y");
        }
        else{
          Toast.makeText(this, getString(R.string.msg_contract_agree),Toast.LENGTH_SHORT).show();
        }
        break;

      case R.id.chkAllContract:
        // This copies the all box onto the three boxes. The individual boxes have no listener, so
        // unchecking one of them leaves the all box as it was.
        if(allCheck.isChecked()){
          basicCheck.setChecked(true);
          personalCheck.setChecked(true);
          locationCheck.setChecked(true);
        }
        else{
          basicCheck.setChecked(false);
          personalCheck.setChecked(false);
          locationCheck.setChecked(false);
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contract);

    app = ElanApplication.getInstance();
    appToken = app.getAppToken();

    httpRequester = new HttpClient(this);
    httpRequester.setOnHttpCallback(this);

    analytics = FirebaseAnalytics.getInstance(this);
    analytics.setCurrentScreen(this, "약관", null/* class override */);

    backButton = (ImageButton) findViewById(R.id.btnBack);
    backButton.setOnClickListener(this);

    contractWebView = (ElanWebView) findViewById(R.id.webviewContract);
    personalWebView = (ElanWebView) findViewById(R.id.webviewPersonal);
    locationWebView = (ElanWebView) findViewById(R.id.webviewLocation);

    // All three documents come from the same API host, each at its own resource path.
    String baseUrl = ApiUrls.getHost(this);
    String agreeUrl = String.format("%s%s", baseUrl, getString(R.string.contract_basic));
    contractWebView.loadUrl(agreeUrl);
    String personalUrl = String.format("%s%s", baseUrl, getString(R.string.contract_personal));
    personalWebView.loadUrl(personalUrl);
    String locationUrl = String.format("%s%s", baseUrl, getString(R.string.contract_location));
    locationWebView.loadUrl(locationUrl);

    basicCheck = (CheckBox) findViewById(R.id.chkContract);
    personalCheck = (CheckBox) findViewById(R.id.chkPersonalContract);
    locationCheck = (CheckBox) findViewById(R.id.chkLocationContract);
    allCheck = (CheckBox) findViewById(R.id.chkAllContract);
    // Only the all box and the next button are wired here. The state of the individual boxes is
    // read when next is pressed.
    allCheck.setOnClickListener(this);
    nextButton = (Button) findViewById(R.id.btnNext);
    nextButton.setOnClickListener(this);
  }

  @Override
  public void onJsonResult_HTTP(String data, int mode) {
    // The HTTP result is handed to the handler, so handleResponse, which starts activities, runs
    // on the main thread.
    Message msg = handler.obtainMessage();
    msg.what = mode;
    Bundle bundle = new Bundle();
    bundle.putString("data", data);
    msg.setData(bundle);
    handler.sendMessage(msg);
  }

  /**
   * A weak reference lets the activity be collected while a reply is pending. In that case the
   * reply is ignored.
   */
  private static class ContractHandler extends Handler {
    private final WeakReference<ContractActivity> activityRef;

    public ContractHandler(ContractActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      ContractActivity activity = activityRef.get();
      if (activity != null) {
        activity.handleResponse(msg);
      }
    }
  }
}

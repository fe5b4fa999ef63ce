/*
 * Shows the user's settings (an alarm switch, a phone book switch and the app version) and keeps
 * them in step with the server. onCreate builds the views and asks the server for the current
 * values. HttpClient replies through onJsonResult_HTTP, which packs the JSON into a Message so
 * that handleResponse updates the switches on the handler's thread. Each switch tap sends both
 * switch states together through saveCurrentSettings. Turning the phone book on first goes through
 * PhoneBookActivity, whose result sets the switch before saving.
 */
package net.melnetor.elan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class SettingActivity extends Activity implements HttpCallback, View.OnClickListener {

  private ElanApplication app = null;
  private HttpClient httpClient = null;

  private FirebaseAnalytics analytics = null;

  private String appToken = "";

  private ImageButton backButton = null;
  private Switch alarmSwitch = null;
  private Switch phoneBookSwitch = null;
  private TextView versionText = null;

  /**
   * Created while the activity is being constructed on the main thread, so its messages run on the
   * main looper. It holds the activity only weakly, so a pending message does not keep a finished
   * activity in memory.
   */
  private final SettingHandler handler = new SettingHandler(this);

  private static class SettingHandler extends Handler {
    private final WeakReference<SettingActivity> activityRef;

    public SettingHandler(SettingActivity activity) {
      activityRef = new WeakReference<SettingActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      // Null once the activity has been garbage collected, in which case the message is dropped.
      SettingActivity activity = activityRef.get();
      if (activity != null) {
        activity.handleResponse(msg);
      }
    }
  }

  private void handleResponse(Message msg) {
    String jsonData = "";
    JSONObject jsonObject = null;

    // msg.what carries the request code that was given to the HTTP call, and that code decides how
    // the JSON is read.
    switch (msg.what) {
      case ApiUrls.REQUEST_CODE_USER_SETTING_INFO:
        jsonData = msg.getData().getString("data");

        try {
          jsonObject = new JSONObject(jsonData);
          // Only rsCode "0" counts as success; with any other code the switches keep their current
          // state.
          if (jsonObject.getString("rsCode").equals("0")) {
            String onOff = jsonObject.getString("onoff");
            String addrOnOff = jsonObject.getString("addr_onoff");
            // Any value other than "Y" counts as off. The alarm state is also copied into the
            // application object.
            if (onOff.equals("Y")) {
              alarmSwitch.setChecked(true);
              app.setAlarm("Y");
            } else {
              alarmSwitch.setChecked(false);
              app.setAlarm("N");
            }

            if (addrOnOff.equals("Y")) {
              phoneBookSwitch.setChecked(true);
            } else {
              phoneBookSwitch.setChecked(false);
            }

          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        break;

      case ApiUrls.REQUEST_CODE_USER_SETTING_SAVE:
        jsonData = msg.getData().getString("data");

        try {
          jsonObject = new JSONObject(jsonData);
          // A refused save shows an error, and the saved settings are loaded back into the
          // switches and the alarm flag.
          if (!jsonObject.getString("rsCode").equals("0")) {
            Toast.makeText(this, getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
            requestSettings();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          // A reply that is missing or malformed is treated like a refusal, so the switches are
          // reloaded from the server.
          requestSettings();
        }
        break;
    }
  }

  protected void requestSettings() {
    // The token is appended as the last path segment: host, then the settings-info path, then "/"
    // and the token.
    String requestUrl = String.format("%s%s/%s", ApiUrls.getHost(this), getString(R.string.userSettingInfo), appToken);
    httpClient.sendGetRequest(requestUrl, "", ApiUrls.REQUEST_CODE_USER_SETTING_INFO);
  }

  protected void saveSettings(String onOff, String addrOnOff) {
    // The alarm flag is updated locally before the server answers. If the server refuses the save,
    // requestSettings later overwrites it.
    app.setAlarm(onOff);

    String requestUrl = String.format("%s%s", ApiUrls.getHost(this), getString(R.string.userSettingSave));
    String requestJson = JsonRequests.settingSave(appToken, onOff, addrOnOff);

    httpClient.sendRequest(requestUrl, requestJson, ApiUrls.REQUEST_CODE_USER_SETTING_SAVE);
  }

  protected void saveCurrentSettings() {
    // Reads both switches so that every save sends the complete pair. For example, alarm on and
    // phone book off gives saveSettings("Y", "N").
    boolean isAlarm = alarmSwitch.isChecked();
    boolean isPhoneBook = phoneBookSwitch.isChecked();

    if (isAlarm && isPhoneBook) {
      saveSettings("Y", "Y");
    } else if (isAlarm && !isPhoneBook) {
      saveSettings("Y", "N");
    } else if (!isAlarm && isPhoneBook) {
      saveSettings("N", "Y");
    } else if (!isAlarm && !isPhoneBook) {
      saveSettings("N", "N");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 1001 is the request code used when onClick launches PhoneBookActivity.
    switch (requestCode) {
      case 1001:
        // RESULT_OK turns the phone book switch on, and any other result, including backing out,
        // turns it off. In either case the pair is saved.
        if (resultCode == RESULT_OK) {
          phoneBookSwitch.setChecked(true);
        } else {
          phoneBookSwitch.setChecked(false);
        }

        saveCurrentSettings();
        break;
    }
  }

  @Override
  public void onClick(View baseView) {
    switch (baseView.getId()) {
      case R.id.btnBack:
        finish();
        break;

      case R.id.switchPhoneBook:
        // The click arrives after the Switch has already toggled, so isChecked is the new state.
        // Turning the switch on opens PhoneBookActivity first and leaves the save to
        // onActivityResult.
        if (phoneBookSwitch.isChecked()) {
          Intent pbIntent = new Intent(SettingActivity.this, PhoneBookActivity.class);
          startActivityForResult(pbIntent, 1001);
          break;
        }
        // unchecked: falls through and saves right away

      case R.id.switchAlarm:
        saveCurrentSettings();
        break;

      case R.id.txtVersion:
        ElanUtils.startBasicBrowser(SettingActivity.this, getString(R.string.market_url));
        break;

      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting);

    app = ElanApplication.getInstance();
    appToken = app.getAppToken();

    httpClient = new HttpClient(SettingActivity.this);
    httpClient.setOnHttpCallback(this);

    analytics = FirebaseAnalytics.getInstance(this);
    analytics.setCurrentScreen(this, "설정", null);

    backButton = (ImageButton) findViewById(R.id.btnBack);
    backButton.setOnClickListener(this);

    alarmSwitch = (Switch) findViewById(R.id.switchAlarm);
    alarmSwitch.setOnClickListener(this);

    phoneBookSwitch = (Switch) findViewById(R.id.switchPhoneBook);
    phoneBookSwitch.setOnClickListener(this);

    versionText = (TextView) findViewById(R.id.txtVersion);
    versionText.setOnClickListener(this);

    String version = AudioPrefs.getVersionName(SettingActivity.this);
    versionText.setText(String.format("Ver. %s", version));

    // Loads the saved values from the server; until the reply arrives, the switches show their
    // layout defaults.
    requestSettings();
  }

  @Override
  public void onJsonResult_HTTP(String jsonStr, int requestCode) {
    // HttpClient calls this with the reply body. The request code becomes msg.what, and the JSON
    // goes under the "data" key that handleResponse reads.
    Message message = handler.obtainMessage();
    message.what = requestCode;

    Bundle bundle = new Bundle();
    bundle.putString("data", jsonStr);
    message.setData(bundle);

    handler.sendMessage(message);
  }
}

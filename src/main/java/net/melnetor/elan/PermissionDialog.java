/*
 * Dialog that shows the permission explanation, a request button and an underlined settings link.
 * The button calls listener.onPermissionRequestOk and then dismisses. The link opens this app's
 * settings page. The back key needs two presses within two seconds: the second notifies
 * onPermissionBackKey and dismisses. Callers set and read three permission flags, which the dialog
 * only stores. HTTP results are posted to handler, and only id 0 is parsed there.
 */
package net.melnetor.elan;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class PermissionDialog extends Dialog implements View.OnClickListener, HttpCallback, DialogInterface.OnKeyListener {

    private HttpClient httpClient = null;
    private Context context = null;
    private TextView permissionText;
    private TextView settingText = null;
    private Button requestButton = null;

    private PermissionListener listener = null;
    private boolean permissionPhone = false;
    private boolean permissionStorage = false;
    private boolean permissionLocation = false;
    /**
     * Time of the last back press that showed the toast. It starts at 0, so the first press always
     * falls outside the two-second window.
     */
    private long lastBackPressTime = 0;
    private Typeface typeface = null;
    private LinearLayout phoneLayout = null;
    private LinearLayout storageLayout = null;
    private LinearLayout locationLayout = null;

    private ScrollView scrollView = null;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, so results
     * are handled there whatever thread delivers them.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                String result = msg.getData().getString("data");

                try {
                    JSONObject jsRet = new JSONObject(result);
                    String returnCode = jsRet.getString("return_code");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public static final int PERMISSION_PHONE_STATE = 5050;
    public static final int PERMISSION_STORAGE = 5051;
    public static final int PERMISSION_LOCATION = 5052;

    public PermissionDialog(Context context) {
        super(context);

        this.context = context;

        // The window feature must be requested before setContentView; Android rejects it
        // afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.CENTER);

        setContentView(R.layout.dialog_permission_all);

        ElanApplication elanApplication = ElanApplication.getInstance();

        httpClient = new HttpClient(context);
        httpClient.setOnHttpCallback(this);

        typeface = ElanUtils.changeFont(context);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        ElanUtils.setGlobalFont(context, scrollView);

        permissionText = (TextView) findViewById(R.id.txtPermission);

        settingText = (TextView) findViewById(R.id.txtSetting);
        settingText.setOnClickListener(this);
        // OR-ing the flag adds the underline while keeping the text's other paint flags.
        settingText.setPaintFlags(settingText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        requestButton = (Button) findViewById(R.id.btnRequest);
        requestButton.setTypeface(typeface);
        requestButton.setOnClickListener(this);

        phoneLayout = (LinearLayout) findViewById(R.id.layoutPhone);
        storageLayout = (LinearLayout) findViewById(R.id.layoutStorage);
        locationLayout = (LinearLayout) findViewById(R.id.layoutLocation);

        setOnKeyListener(this);
    }

    public boolean isPermissionLocation() {
        return permissionLocation;
    }

    public boolean isPermissionPhone() {
        return permissionPhone;
    }

    public boolean isPermissionStorage() {
        return permissionStorage;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRequest:
                // With no listener set, the click only dismisses.
                if (listener != null)
                    listener.onPermissionRequestOk();

                dismiss();

                break;
            case R.id.txtSetting:
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    // NEW_TASK lets the activity start even when context isn't an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();

                    // If the app-details page can't be started, the general application settings
                    // list opens instead.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

                break;
        }
    }

    @Override
    public void onJsonResult_HTTP(String result, int id) {
        Message msg = handler.obtainMessage();
        msg.what = id;

        Bundle bundle = new Bundle();
        bundle.putString("data", result);
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if ( (event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode==KeyEvent.KEYCODE_BACK)) {
            long currentTime = System.currentTimeMillis();
            long gapTime = currentTime - lastBackPressTime;

            // Example: a press at 10000 ms with the last press at 0 gives a gap of 10000, so the
            // time is recorded and the toast shows. A press at 11500 gives a gap of 1500 and
            // dismisses. A negative gap, as after the clock is set back, counts as a first press.
            if (0 <= gapTime && 2000 >= gapTime) {
                if (listener != null)
                    listener.onPermissionBackKey();

                dialog.dismiss();
            } else {
                lastBackPressTime = currentTime;
                Toast.makeText(context, context.getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
            }
        }

        // Every key is reported as handled, so the dialog's own back-key cancel never runs.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    public void setPermissionLocation(boolean permissionLocation) {
        this.permissionLocation = permissionLocation;
    }

    public void setPermissionPhone(boolean permissionPhone) {
        this.permissionPhone = permissionPhone;
    }

    public void setPermissionStorage(boolean permissionStorage) {
        this.permissionStorage = permissionStorage;
    }
}

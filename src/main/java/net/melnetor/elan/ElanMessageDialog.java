/*
 * Shows a one-message dialog with either a No/Yes pair or a single OK button, and reports the
 * tapped button to an ElanDialogListener along with a caller-set message number. Callers set the
 * message, type, number and listener after construction. The button row is chosen in onShow, so
 * the type must be set before show(). HTTP replies reaching onJsonResult_HTTP are re-posted
 * through a weakly referencing Handler; a reply with code 5002 closes the dialog once it parses as
 * JSON with an rsCode field.
 */
package net.melnetor.elan;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ElanMessageDialog extends Dialog implements View.OnClickListener, HttpCallback, DialogInterface.OnShowListener {
    // Network
    private ElanApplication app = null;
    /**
     * Registered in the constructor with this dialog as its callback, so its replies arrive in
     * onJsonResult_HTTP.
     */
    private HttpClient requester = null;

    // UI
    private LinearLayout confirmLayout = null;
    private LinearLayout okLayout = null;
    private TextView messageView = null;
    private Button confirmNoButton = null;
    private Button confirmYesButton = null;
    private Button okButton = null;

    // Data
    private ElanDialogListener listener = null;
    /**
     * ELAN_DIALOG_TYPE_OK shows the OK row; 0 and every other value show the confirm row.
     */
    private int dialogType = 0;
    /**
     * Not interpreted here; it is handed back unchanged to each listener callback, so a listener
     * can tell which message was answered.
     */
    private int messageNo = 0;

    // Handler
    private final DialogHandler handler = new DialogHandler(this);

    /**
     * Holds the dialog only through a WeakReference, so a queued reply does not keep a closed
     * dialog reachable; once the dialog is collected, messages are dropped.
     */
    private static class DialogHandler extends Handler {
        private final WeakReference<ElanMessageDialog> ref;

        public DialogHandler(ElanMessageDialog dialog) {
            ref = new WeakReference<ElanMessageDialog>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            ElanMessageDialog dialog = ref.get();
            if (dialog != null) {
                dialog.handleResponse(msg);
            }
        }
    }

    /**
     * Message numbers callers may pass to setMessageNo; this class only stores and returns them.
     */
    public static final int MESSAGE_DEFAULT = 0;
    public static final int MESSAGE_SERVICE_STOP = 1;
    public static final int MESSAGE_QA = 2;
    public static final int MESSAGE_USER_BLOCK = 1001;
    public static final int MESSAGE_ROOM_EXIT = 1002;
    public static final int MESSAGE_VOICE_MAIL = 1003;

    public static final int ELAN_DIALOG_TYPE_CONFIRM = 0;
    public static final int ELAN_DIALOG_TYPE_OK = 1;


    public ElanMessageDialog(@NonNull Context context) {
        super(context);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        // A transparent window background means only the inflated layout is drawn, with no default
        // dialog background behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_elan);

        // Network
        app = ElanApplication.getInstance();
        app.getAppToken();
        requester = new HttpClient(context);
        requester.setOnHttpCallback(this);

        // UI
        messageView = findViewById(R.id.txtMsg);
        confirmLayout = findViewById(R.id.layoutConfirm);
        okLayout = findViewById(R.id.layoutOk);

        confirmNoButton = findViewById(R.id.btnConfirmNo);
        confirmNoButton.setOnClickListener(this);

        confirmYesButton = findViewById(R.id.btnConfirmYes);
        confirmYesButton.setOnClickListener(this);

        okButton = findViewById(R.id.btnOk);
        okButton.setOnClickListener(this);

        // Listener
        setOnShowListener(this);
    }

    /**
     * Only code 5002 is handled and other codes are ignored. A reply that is not valid JSON or
     * lacks rsCode throws, is logged, and leaves the dialog open.
     */
    private void handleResponse(Message msg) {
        switch(msg.what) {
            case 5002: {
                String json = msg.getData().getString("data");

                try {
                    JSONObject obj = new JSONObject(json);

                    // The result code is read but not acted on; the dialog closes either way
                    obj.getString("rsCode");

                    dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
    }

    public int getDialogType() {
        return dialogType;
    }

    public int getMessageNo() {
        return messageNo;
    }

    @Override
    public void onClick(View v) {
        // Each of the three buttons calls the matching listener method with messageNo and then
        // dismisses. A click from any other view returns early and leaves the dialog open. With no
        // listener set, the buttons just close the dialog.
        switch (v.getId()) {
            case R.id.btnOk: {
                if (listener != null) {
                    listener.elanDialogClickOk(messageNo);
                }
                break;
            }
            case R.id.btnConfirmNo: {
                if (listener != null) {
                    listener.elanDialogClickNo(messageNo);
                }
                break;
            }
            case R.id.btnConfirmYes: {
                if (listener != null) {
                    listener.elanDialogClickYes(messageNo);
                }
                break;
            }
            default:
                return;
        }

        dismiss();
    }

    @Override
    public void onJsonResult_HTTP(String result, int code) {
        // Packs the raw body under the key "data", with the request code as what, so
        // handleResponse runs on the handler's thread rather than on whatever thread HttpClient
        // calls back on.
        Message msg = handler.obtainMessage();
        msg.what = code;

        Bundle data = new Bundle();
        data.putString("data", result);
        msg.setData(data);

        handler.sendMessage(msg);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (dialogType == ELAN_DIALOG_TYPE_OK) {
            confirmLayout.setVisibility(View.GONE);
            okLayout.setVisibility(View.VISIBLE);
        } else {
            confirmLayout.setVisibility(View.VISIBLE);
            okLayout.setVisibility(View.GONE);
        }
    }

    /* Dialog Type */
    public void setDialogType(int type) {
        dialogType = type;
    }

    /* Click Listener */
    public void setListener(ElanDialogListener listener) {
        this.listener = listener;
    }

    /* Message */
    public void setMessage(String message) {
        // Writes straight to the view, which exists from the constructor on, so this works before
        // or after show().
        messageView.setText(message);
    }

    /* Message Number */
    public void setMessageNo(int no) {
        messageNo = no;
    }
}

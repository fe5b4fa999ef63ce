/*
 * A dialog that takes text for a memo to one member and sends it over HTTP. Before show, the
 * caller sets the recipient uid and nickname, and optionally a reply flag; each show clears the
 * text box. Confirm sends a non-empty memo through HttpClient. The reply passes through
 * MemoHandler to handleResponse, which shows a toast, may store the point balance, and closes the
 * dialog.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MemoDialog extends Dialog implements View.OnClickListener, HttpCallback, DialogInterface.OnShowListener {
    // ui
    private ElanApplication app = null;
    private HttpClient httpClient = null;

    private String appToken = "";

    private TextView nicknameView = null;
    private EditText memoEdit = null;

    private Button confirmNoButton = null;
    private Button confirmYesButton = null;

    // data
    private Context context = null;
    private String uid = "";

    /**
     * Sent with each memo. It stays "N" unless setReply changes it, and keeps its value across
     * shows of a reused dialog.
     */
    private String replyFlag = "N";

    // 핸들러
    private final MemoHandler handler = new MemoHandler(this);

    public MemoDialog(Context context) {
        super(context);

        this.context = context;

        // Must come before setContentView, since Android requires window features to be requested
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dialog_memo);

        // 초기화 작업
        app = ElanApplication.getInstance();
        // The token is read once here, so a reused dialog keeps sending with this value.
        appToken = app.getAppToken();

        httpClient = new HttpClient(context);
        httpClient.setOnHttpCallback(this);

        // ui 설정
        nicknameView = findViewById(R.id.txtNickname);
        memoEdit = findViewById(R.id.edtMemo);

        confirmNoButton = findViewById(R.id.btnConfirmNo);
        confirmNoButton.setOnClickListener(this);

        confirmYesButton = findViewById(R.id.btnConfirmYes);
        confirmYesButton.setOnClickListener(this);

        setOnShowListener(this);
    }

    /**
     * Handles only the memo-send code. After the toast, the dialog closes whatever the rsCode was.
     * If a step throws first, such as parsing a non-numeric cherry, the dialog stays open.
     */
    private void handleResponse(Message response) {
        switch (response.what) {
            case ApiUrls.REQUEST_CODE_MEMO_SEND: // memo sent
                try {
                    String message = response.getData().getString("data");

                    JSONObject resp = new JSONObject(message);
                    String rsCode = resp.getString("rsCode");

                    Toast bar;

                    if (rsCode.equals("0")) {
                        bar = Toast.makeText(context, context.getString(R.string.msg_send_done), Toast.LENGTH_SHORT);
                    } else {
                        String msg = resp.getString("message");
                        bar = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                    }

                    bar.show();

                    if (!resp.isNull("cherry")) {
                        String cherry = resp.getString("cherry");
                        if (Integer.valueOf(cherry) >= 0) {
                            app.writePoint(cherry);
                        }
                    }

                    dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Holds the dialog only weakly, so pending messages do not keep it alive, and messages
     * arriving after it is collected are dropped.
     */
    private static class MemoHandler extends Handler {
        private final WeakReference<MemoDialog> dialogRef;

        public MemoHandler(MemoDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            MemoDialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.handleResponse(msg);
            }
        }
    }

    protected void sendMemo(String text) {
        try {
            String url = String.format("%s%s", ApiUrls.getHost(context), context.getString(R.string.memo_send_url));
            // Type "M" marks a text memo, sent with the stored uid and reply flag.
            String message = JsonRequests.sendMemo(appToken, uid, text, replyFlag, "M");

            httpClient.sendRequest(url, message, ApiUrls.REQUEST_CODE_MEMO_SEND);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int v_id = v.getId();

        switch (v_id) {
            case R.id.btnConfirmNo:
                dismiss();
                break;

            case R.id.btnConfirmYes:
                String memo = memoEdit.getText().toString();
                // Empty text sends nothing and leaves the dialog open. Text made only of spaces
                // has a length above zero and is sent.
                if (memo.length() > 0) sendMemo(memo);
                break;
        }
    }

    @Override
    public void onJsonResult_HTTP(String response, int requestId) {
        Message message = handler.obtainMessage();
        message.what = requestId;
        Bundle bundle = new Bundle();
        bundle.putString("data", response);
        message.setData(bundle);

        handler.sendMessage(message);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Clearing on each show makes a reused dialog start empty.
        memoEdit.setText("");
    }

    public void setNickname(String nickname) {
        // Writes straight to the view; the nickname is not kept anywhere else.
        nicknameView.setText(nickname);
    }

    public void setReply(String reply) {
        this.replyFlag = reply;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}

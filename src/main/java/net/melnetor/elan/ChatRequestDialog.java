/*
 * Asks the user to confirm a chat request to one target user and sends it to the server. The Yes
 * button posts the request through HttpClient. The JSON reply comes back in onJsonResult_HTTP, is
 * wrapped in a Message, and passes through ChatHandler to handleResponse on the handler's thread.
 * handleResponse shows a toast, stores any returned cherry value, notifies the listener and
 * dismisses. setUid must be called before Yes is pressed, or the request is built with an empty
 * target.
 */
package net.melnetor.elan;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ChatRequestDialog extends Dialog implements View.OnClickListener, HttpCallback {

    /**
     * Holds the dialog weakly so a pending reply does not keep a closed dialog in memory; a reply
     * that arrives after the dialog is collected is dropped.
     */
    private static class ChatHandler extends Handler {

        private final WeakReference<ChatRequestDialog> dialogRef;

        public ChatHandler(ChatRequestDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatRequestDialog dialog = dialogRef.get();

            if (dialog != null) {
                dialog.handleResponse(msg);
            }
        }
    }

    private ElanApplication app = null;
    private HttpClient httpClient = null;

    private String appToken = "";

    private TextView nicknameText = null;
    private Button confirmNoButton = null;
    private Button confirmYesButton = null;

    private Context context = null;

    private String targetUid = "";

    private ChatRequestListener listener = null;

    /**
     * Created during construction with no Looper argument, so replies are handled on the thread
     * that built the dialog.
     */
    private final ChatHandler handler = new ChatHandler(this);

    public ChatRequestDialog(Context context) {
        super(context);

        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dialog_request_chat);

        app = ElanApplication.getInstance();
        // The token is read once here; a token changed later in the application is not seen by
        // this dialog.
        appToken = app.getAppToken();

        httpClient = new HttpClient(context);
        httpClient.setOnHttpCallback(this);

        nicknameText = findViewById(R.id.txtNickname);

        confirmNoButton = findViewById(R.id.btnConfirmNo);
        confirmNoButton.setOnClickListener(this);

        confirmYesButton = findViewById(R.id.btnConfirmYes);
        confirmYesButton.setOnClickListener(this);
    }

    private void handleResponse(Message msg) {

        if (msg.what == ApiUrls.REQUEST_CODE_CHAT_WANT) {

            String jsonString = msg.getData().getString("data");

            try {
                JSONObject object = new JSONObject(jsonString);

                // rsCode "0" means success and shows the app's own message. Any other code shows
                // the server's "message" field; if that field is missing, it throws into the catch
                // and leaves the dialog open with no toast.
                String rsCode = object.getString("rsCode");

                Toast toast = null;

                if (rsCode.equals("0")) {

                    toast = Toast.makeText(context, context.getString(R.string.msg_request_chat), Toast.LENGTH_SHORT);

                } else {

                    String message = object.getString("message");

                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                }

                toast.show();

                // A present "cherry" value is written only when it parses to zero or more: "120"
                // is stored and "-1" is skipped. A non-numeric value throws, so the listener call
                // and dismiss below are skipped.
                if (!object.isNull("cherry")) {
                    String cherry = object.getString("cherry");
                    if (Integer.valueOf(cherry) >= 0) {
                        app.writePoint(cherry);
                    }
                }

                // Reached for failure codes too, so this callback means a reply was handled, not
                // that the request succeeded.
                if (listener != null) {
                    listener.ChatReqClickOk();
                }

                dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void requestChat() {

        String urlString = String.format("%s%s", ApiUrls.getHost(context), context.getString(R.string.chat_request));
        String body = JsonRequests.requestChat(appToken, targetUid);

        httpClient.sendRequest(urlString, body, ApiUrls.REQUEST_CODE_CHAT_WANT);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnConfirmNo:

                dismiss();
                break;

            case R.id.btnConfirmYes:

                // Yes does not dismiss; the dialog stays open until handleResponse processes the
                // reply.
                requestChat();
                break;

            default:
                break;
        }
    }

    @Override
    public void onJsonResult_HTTP(String jsonResult, int reqCode) {

        // The raw JSON travels under the "data" key and the request code in what, which
        // handleResponse checks before parsing.
        Message msg = handler.obtainMessage();
        msg.what = reqCode;

        Bundle bundle = new Bundle();
        bundle.putString("data", jsonResult);
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    public void setListener(ChatRequestListener listener) {
        this.listener = listener;
    }

    public void setNickname(String nickname) {
        this.nicknameText.setText(nickname);
    }

    public void setUid(String uid) {
        this.targetUid = uid;
    }

}

/*
 * Shows a title-less attach menu and turns each button press into one of four attach codes passed
 * to a registered listener, then dismisses itself. HTTP results are passed through a Handler so
 * that handleResult runs on the thread that built the dialog. Only results tagged with request
 * code 5002 are parsed, and reading their rsCode also dismisses the dialog. The Handler holds the
 * dialog through a weak reference, so a pending message never keeps a discarded dialog alive.
 */
package net.melnetor.elan;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AttachDialog extends Dialog implements View.OnClickListener, HttpCallback, DialogInterface.OnShowListener {

    /**
     * Codes handed to AttachDialogListener.attachDialog, one per menu button: gallery 0, camera 1,
     * voice 2, map 3.
     */
    public static final int ATTACH_GALLERY = 0;
    public static final int ATTACH_CAMERA = 1;
    public static final int ATTACH_VOICE = 2;
    public static final int ATTACH_MAP = 3;

    /**
     * Built during construction, so it binds to the Looper of the thread that creates the dialog;
     * that thread must have one, and every HTTP result is processed there.
     */
    private final MessageHandler handler = new MessageHandler(this);
    private ElanApplication app = null;
    private HttpClient httpRequester = null;
    private ImageView closeButton = null;
    private Button photoButton = null;      // 앨범 보내기
    private Button cameraButton = null;     // 사진 찍어 보내기
    private Button voiceButton = null;      // 보이스 전송
    private Button mapButton = null;        // 지도 전송
    private AttachDialogListener listener = null;

    public AttachDialog(Context context) {
        super(context);

        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background lets only the layout's own shapes show around the menu.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_menu_attach);

        app = ElanApplication.getInstance();
        app.getAppToken();

        httpRequester = new HttpClient(context);
        httpRequester.setOnHttpCallback(this);

        closeButton = findViewById(R.id.imgClose);
        closeButton.setOnClickListener(this);

        photoButton = findViewById(R.id.btnPhoto);
        photoButton.setOnClickListener(this);

        cameraButton = findViewById(R.id.btnCamera);
        cameraButton.setOnClickListener(this);

        voiceButton = findViewById(R.id.btnVoice);
        voiceButton.setOnClickListener(this);

        mapButton = findViewById(R.id.btnMap);
        mapButton.setOnClickListener(this);

        setOnShowListener(this);
    }

    /**
     * With no listener set, the buttons still dismiss the dialog but report nothing.
     */
    public void setListener(AttachDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onShow(DialogInterface arg0) {

    }

    @Override
    public void onClick(View view) {

        // Close reaches dismiss without notifying the listener; an unrecognised view id returns
        // early and leaves the dialog open.
        switch (view.getId()) {
            case R.id.imgClose:
                break;
            case R.id.btnPhoto:             // 이미지 전송
                if (listener != null) {
                    listener.attachDialog(ATTACH_GALLERY);
                }
                break;
            case R.id.btnCamera:            // 사진 촬영 전송
                if (listener != null) {
                    listener.attachDialog(ATTACH_CAMERA);
                }
                break;
            case R.id.btnVoice:             // 보이스 촬영 전송
                if (listener != null) {
                    listener.attachDialog(ATTACH_VOICE);
                }
                break;
            case R.id.btnMap:             // 지도
                if (listener != null) {
                    listener.attachDialog(ATTACH_MAP);
                }
                break;
            default:
                return;
        }

        dismiss();
    }

    @Override
    public void onJsonResult_HTTP(String data, int requestCode) {
        // Runs wherever HttpClient delivers results. The body travels under the key "data" with
        // the request code as message.what, and handleResult reads both back.
        Message message = handler.obtainMessage();
        message.what = requestCode;
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    private void handleResult(Message message) {
        JSONObject jsonObject = null;
        String resultJson = null;
        String result = "";

        // Other request codes are ignored. A body that fails to parse or lacks rsCode throws into
        // the catch before dismiss, so the dialog stays open.
        if (message.what == 5002) {
            resultJson = message.getData().getString("data");
            try {
                jsonObject = new JSONObject(resultJson);
                result = jsonObject.getString("rsCode");

                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private static class MessageHandler extends Handler {
        private final WeakReference<AttachDialog> outerRef;

        public MessageHandler(AttachDialog outer) {
            outerRef = new WeakReference<AttachDialog>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the dialog has been collected; the message is then dropped.
            AttachDialog outer = outerRef.get();

            if (outer != null) {
                outer.handleResult(msg);
            }
        }
    }

}

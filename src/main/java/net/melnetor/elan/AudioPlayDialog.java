/*
 * Plays one audio source inside an untitled dialog with a transparent window background, using a
 * ProgressWheel as both the play/pause button and the time display. Showing the dialog runs
 * onShow, which resets the MediaPlayer and prepares the source from setAudioDataSource
 * asynchronously; once prepared, it clicks the wheel itself so playback starts at once. The
 * wheel's tag holds one of the three AUDIO_ constants, and onClick moves between them while
 * progressTask redraws the elapsed time every 500 ms. HTTP replies pass from onJsonResult_HTTP
 * through AudioHandler to handleAudioMessage. Dismissing runs onStop, which stops the ticks and
 * releases the player.
 */
package net.melnetor.elan;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.app.progresviews.ProgressWheel;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AudioPlayDialog extends Dialog implements View.OnClickListener, HttpCallback,
                                                       DialogInterface.OnShowListener
{
    /**
     * Playback states kept in the progress wheel's tag; onClick reads the tag to decide whether a
     * tap starts or pauses playback.
     */
    public final static int AUDIO_STOP = 0;
    public final static int AUDIO_PAUSE = 1;
    public final static int AUDIO_START = 2;

    private ElanApplication application = null;

    private HttpClient httpRequest = null;

    private Context context = null;


    private ImageButton closeButton = null;

    private MediaPlayer mediaPlayer = null;
    private ProgressWheel progressWheel = null;

    /**
     * Read only in onShow, so it must be set through setAudioDataSource before show() is called;
     * changing it while the dialog is showing has no effect until the next show.
     */
    private String audioSource = "";


    /**
     * Created together with the object, so it is bound to the looper of the thread that constructs
     * the dialog; HTTP replies and progress ticks both run there.
     */
    private final AudioHandler handler = new AudioHandler(this);

    /**
     * Holds the dialog only through a WeakReference, so a queued message does not keep a discarded
     * dialog reachable; a message that arrives after the dialog is collected is dropped.
     */
    private static class AudioHandler extends Handler
    {
        private final WeakReference<AudioPlayDialog> dialogRef;
        public AudioHandler(AudioPlayDialog dialog)
        {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg)
        {
            AudioPlayDialog dialog = dialogRef.get();
            if (dialog != null)
                dialog.handleAudioMessage(msg);
        }
    }


    private void handleAudioMessage(Message msg)
    {
        // Only messages whose what equals 5002 are acted on; any other request code passes through
        // untouched.
        if (msg.what == 5002)
        {
            Bundle data = msg.getData();
            String response = data.getString("data");

            try
            {
                JSONObject json = new JSONObject(response);
                String resultCode = json.getString("rsCode");
                String resultMsg;

                // A non-"0" rsCode shows the server's message as a toast but does not stop
                // processing: cherry is still read and the dialog is still dismissed.
                if (!resultCode.equals("0"))    // 결과가 정상이 아님
                {
                    resultMsg = json.getString("message");
                    Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT).show();
                }

                if (!json.isNull("cherry"))
                {
                    String cherryStr = json.getString("cherry");
                    // A value below zero, such as -1, is not written. A non-numeric value throws
                    // NumberFormatException, and the catch below swallows it before dismiss is
                    // reached, so the dialog stays open.
                    int cherry = Integer.valueOf(cherryStr);
                    if (cherry >= 0)
                        application.writePoint(cherryStr);
                }

                // Reached only when parsing succeeds; malformed JSON or a missing rsCode leaves
                // the dialog showing.
                dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reschedules itself every 500 ms from the finally block, so it keeps running even after a
     * failed read. Only removeCallbacks stops it, on an AUDIO_START tap, on completion or in
     * onStop.
     */
    private Runnable progressTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // The position is in milliseconds and is truncated to whole seconds before
                // formatting, so 65,400 ms becomes 65; spaces are then stripped from the formatted
                // text.
                String time = ElanUtils.getTimeFromSeconds(mediaPlayer.getCurrentPosition()/1000);
                time = time.replace(" ", "");

                progressWheel.setStepCountText(time);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                handler.postDelayed(progressTask, 500);
            }
        }
    };

    public AudioPlayDialog(Context context)
    {
        super(context);
        this.context = context;

        // requestWindowFeature has to run before setContentView, so the window is configured
        // before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_audio_play);

        application = ElanApplication.getInstance();
        String appToken = application.getAppToken();

        // Http request Setting
        httpRequest = new HttpClient(context);
        httpRequest.setOnHttpCallback(this);

        // 이벤트 리스너 설정하기
        closeButton = (ImageButton)findViewById(R.id.imgClose);
        closeButton.setOnClickListener(this);

        progressWheel = (ProgressWheel)findViewById(R.id.progressVoice);
        progressWheel.setOnClickListener(this);

        // Starts in AUDIO_STOP with a loading label until onPrepared switches the label to play.
        progressWheel.setTag(AUDIO_STOP);
        progressWheel.setDefText("loading");

        // Created here and again by onShow after a dismiss released it; onShow resets it before
        // every playback.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        setOnShowListener(this);
    }

    /**
     * Runs on every dismiss: stops the progress ticks and releases the player, so nothing keeps
     * playing once the dialog is gone.
     */
    @Override
    protected void onStop()
    {
        handler.removeCallbacks(progressTask);
        mediaPlayer.release();
        // Nulling the field lets onShow tell that it must build a fresh player on the next show.
        mediaPlayer = null;
        super.onStop();
    }

    public String getAudioDataSource()
    {
        return audioSource;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.imgClose:
                dismiss();
                break;

            case R.id.progressVoice:
                // AUDIO_STOP and AUDIO_PAUSE both start playback and move to AUDIO_START, while
                // AUDIO_START pauses and moves to AUDIO_PAUSE, so taps alternate between playing
                // and paused.
                int status = (int)view.getTag();
                switch (status)
                {
                    case AUDIO_STOP:
                        try
                        {
                            // The isPlaying guard avoids issuing a second start; the catch keeps a
                            // failed start from escaping the click handler.
                            if (!mediaPlayer.isPlaying())
                                mediaPlayer.start();

                            progressWheel.setDefText("pause");
                            progressWheel.setTag(AUDIO_START);

                            // Posting runs the first tick immediately, and progressTask then
                            // repeats itself every 500 ms.
                            handler.post(progressTask);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        break;

                    case AUDIO_PAUSE:
                        if (!mediaPlayer.isPlaying())
                            mediaPlayer.start();

                        progressWheel.setDefText("pause");
                        progressWheel.setTag(AUDIO_START);

                        handler.post(progressTask);

                        break;

                    case AUDIO_START:
                        if (mediaPlayer.isPlaying())
                            mediaPlayer.pause();

                        progressWheel.setDefText("play");
                        progressWheel.setTag(AUDIO_PAUSE);

                        // Stopping the ticks freezes the shown time at the pause position until
                        // the next start.
                        handler.removeCallbacks(progressTask);

                        break;
                }

                break;
        }
    }

    @Override
    public void onJsonResult_HTTP(String response, int requestCode)
    {
        // The response is packed into a Bundle under the key data, with what carrying the request
        // code, so that handleAudioMessage runs on the handler's thread rather than on the
        // caller's.
        Message msg = handler.obtainMessage();
        msg.what = requestCode;

        Bundle b = new Bundle();
        b.putString("data", response);
        msg.setData(b);

        handler.sendMessage(msg);
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        try
        {
            Toast.makeText(context, "Loading...", Toast.LENGTH_SHORT).show();

            // The field is null after an earlier dismiss because onStop released the player; the
            // first show reuses the player built in the constructor.
            if (mediaPlayer == null)
            {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            // reset returns the player to the idle state so setDataSource is valid on every show.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(audioSource);
            // Preparation happens off the calling thread, and the listeners below react when the
            // source is ready and when playback finishes.
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    progressWheel.setDefText("play");
                    progressWheel.setTag(AUDIO_STOP);

                    String time = ElanUtils.getTimeFromSeconds(mediaPlayer.getDuration()/1000);
                    time = time.replace(" ", "");

                    progressWheel.setStepCountText(time);

                    // performClick goes through onClick with the tag just set to AUDIO_STOP, so
                    // playback and the progress ticks start on their own. The duration shown here
                    // (for example 185,000 ms shown as 185 seconds) is soon replaced by the
                    // elapsed time.
                    progressWheel.performClick();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    // On completion the wheel shows the full duration again and returns to
                    // AUDIO_STOP; a later tap calls start on a completed player, which plays again
                    // from the beginning.
                    String time = ElanUtils.getTimeFromSeconds(mp.getDuration()/1000);
                    time = time.replace(" ", "");

                    progressWheel.setStepCountText(time);
                    progressWheel.setDefText("play");
                    progressWheel.setTag(AUDIO_STOP);

                    handler.removeCallbacks(progressTask);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setAudioDataSource(String source)
    {
        audioSource = source;
    }
}

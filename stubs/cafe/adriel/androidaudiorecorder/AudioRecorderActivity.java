/*
 * Builds its screen in code from the extras that AndroidAudioRecorder sets: a status line, a
 * Record/Stop toggle and a Done button. It has none of the library's playback, restart or timer
 * controls. Each start opens the file afresh, so a second recording overwrites the first.
 */
package cafe.adriel.androidaudiorecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;

/**
 * Replacement of AndroidAudioRecorder's recording screen that does the real work: Record/Stop
 * records with MediaRecorder (AAC in MPEG-4) into the given file; Done returns RESULT_OK once
 * something was recorded, Back returns RESULT_CANCELED.
 */
public class AudioRecorderActivity extends Activity {

    private String filePath;
    private AudioSource source;
    private AudioChannel channel;
    private AudioSampleRate sampleRate;

    private MediaRecorder recorder = null;
    private FileOutputStream output = null;
    private boolean recorded = false;

    private TextView statusView;
    private Button recordButton;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        filePath = intent.getStringExtra(AndroidAudioRecorder.EXTRA_FILE_PATH);
        source = (AudioSource) intent.getSerializableExtra(AndroidAudioRecorder.EXTRA_SOURCE);
        channel = (AudioChannel) intent.getSerializableExtra(AndroidAudioRecorder.EXTRA_CHANNEL);
        sampleRate = (AudioSampleRate) intent.getSerializableExtra(AndroidAudioRecorder.EXTRA_SAMPLE_RATE);

        if (intent.getBooleanExtra(AndroidAudioRecorder.EXTRA_KEEP_DISPLAY_ON, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(intent.getIntExtra(AndroidAudioRecorder.EXTRA_COLOR, Color.DKGRAY));

        statusView = new TextView(this);
        statusView.setTextColor(Color.WHITE);
        statusView.setTextSize(24);
        layout.addView(statusView);

        recordButton = new Button(this);
        recordButton.setText("Record");
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
        layout.addView(recordButton);

        doneButton = new Button(this);
        doneButton.setText("Done");
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder != null) {
                    stopRecording();
                }
                if (recorded) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        layout.addView(doneButton);

        setContentView(layout);

        if (intent.getBooleanExtra(AndroidAudioRecorder.EXTRA_AUTO_START, false)) {
            startRecording();
        }
    }

    /** Starts a new recording; it replaces what the file held. */
    private void startRecording() {
        recorded = false;
        doneButton.setEnabled(false);
        try {
            output = new FileOutputStream(filePath);
            recorder = new MediaRecorder();
            recorder.setAudioSource(source.getSource());
            // The library records WAV. This one writes AAC in an MPEG-4 container at the given
            // rate and channel count, so the file at filePath holds that format whatever its name
            // says.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(sampleRate.getSampleRate());
            recorder.setAudioChannels(channel.getChannels());
            recorder.setOutputFile(output.getFD());
            recorder.prepare();
            recorder.start();

            statusView.setText("Recording");
            recordButton.setText("Stop");
            doneButton.setEnabled(true);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
            statusView.setText("Cannot record");
        }
    }

    private void stopRecording() {
        try {
            recorder.stop();
            recorded = true;
        } catch (RuntimeException e) {
            // MediaRecorder throws when it was stopped before it got any sound.
            e.printStackTrace();
        }
        release();

        statusView.setText(recorded ? "Recorded" : "");
        recordButton.setText("Record");
        doneButton.setEnabled(recorded);
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            output = null;
        }
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }
}

package cafe.adriel.androidaudiorecorder.model;

import android.media.MediaRecorder;

/**
 * Replacement of AndroidAudioRecorder's AudioSource: where the sound is taken from.
 */
public enum AudioSource {
    MIC(MediaRecorder.AudioSource.MIC);

    private final int source;

    AudioSource(int source) {
        this.source = source;
    }

    /** The MediaRecorder.AudioSource value. */
    public int getSource() {
        return source;
    }
}

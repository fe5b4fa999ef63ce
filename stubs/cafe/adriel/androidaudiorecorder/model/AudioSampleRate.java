package cafe.adriel.androidaudiorecorder.model;

/**
 * Replacement of AndroidAudioRecorder's AudioSampleRate: the sampling rate of the recording.
 */
public enum AudioSampleRate {
    HZ_48000(48000);

    private final int sampleRate;

    AudioSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** Samples per second. */
    public int getSampleRate() {
        return sampleRate;
    }
}

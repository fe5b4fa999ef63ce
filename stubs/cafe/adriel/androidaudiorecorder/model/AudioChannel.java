package cafe.adriel.androidaudiorecorder.model;

/**
 * Replacement of AndroidAudioRecorder's AudioChannel: how many channels are recorded.
 */
public enum AudioChannel {
    STEREO(2);

    private final int channels;

    AudioChannel(int channels) {
        this.channels = channels;
    }

    /** The channel count given to MediaRecorder.setAudioChannels. */
    public int getChannels() {
        return channels;
    }
}

package unnamed;

/**
 * The audio settings of a transcode or export. Audio is on by default; a disabled config gives a video
 * without sound (as for GIF export) and turns off copying the clips' audio (see
 * VideoTranscoder.setAudioConfig). The optional {@link Output} is told how the frames are turned, for a
 * consumer that writes them out itself.
 */
public class AudioConfig {

    private boolean enabled = true;
    private Output output;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The consumer of the rendered frames, or null when the transcoder's own muxer writes them. */
    public Output getOutput() {
        return output;
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    /**
     * A consumer of the transcoded frames.
     */
    public interface Output {
        /** The rotation in degrees at which the current clip's frames are drawn. */
        void setRotationHint(int degrees);
    }
}

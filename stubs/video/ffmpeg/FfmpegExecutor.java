// Stand-in for the app's native ffmpeg wrapper (video.ffmpeg.FfmpegExecutor, a JNI front to libffmpeg).
// No ffmpeg library exists here, so every command reports failure with a non-zero status, which the
// callers (FfmpegCommand, VideoReverser) already treat as a failed run.
package video.ffmpeg;

/**
 * Runs an ffmpeg command line ({@code args[0]} is "ffmpeg") and returns ffmpeg's exit status, 0 meaning
 * success.
 */
public class FfmpegExecutor {

    /** The status returned when the command could not run: ffmpeg's own code for "function not implemented". */
    public static final int STATUS_NOT_AVAILABLE = 38;

    /**
     * Runs the command. Without a native ffmpeg nothing is executed, no output file is written and
     * {@link #STATUS_NOT_AVAILABLE} is returned.
     */
    public int execute(String[] args) {
        if (args == null || args.length == 0) {
            throw new IllegalArgumentException("No ffmpeg arguments");
        }
        return STATUS_NOT_AVAILABLE;
    }
}

// Stand-in for the app's native ffmpeg wrapper (video.ffmpeg.FfmpegExecutor, a JNI front to libffmpeg).
// The native library can't be had on the JVM, so each command runs with the machine's ffmpeg program,
// which takes the same arguments; where that program can't be started, the command fails with a
// non-zero status, which the callers (FfmpegCommand, VideoReverser) treat as a failed run.
package video.ffmpeg;

import java.io.IOException;

/**
 * Runs an ffmpeg command line ({@code args[0]} is "ffmpeg") and returns ffmpeg's exit status, 0 meaning
 * success.
 */
public class FfmpegExecutor {

    /** The status returned when the command could not run: ffmpeg's own code for "function not implemented". */
    public static final int STATUS_NOT_AVAILABLE = 38;

    /**
     * Runs the command with the ffmpeg program and waits for it; {@link #STATUS_NOT_AVAILABLE} when the
     * program can't be started.
     */
    public int execute(String[] args) {
        if (args == null || args.length == 0) {
            throw new IllegalArgumentException("No ffmpeg arguments");
        }
        try {
            return new ProcessBuilder(args).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (IOException e) {
            return STATUS_NOT_AVAILABLE;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return STATUS_NOT_AVAILABLE;
        }
    }
}

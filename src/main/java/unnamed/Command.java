package unnamed;

/**
 * A prepared external command, such as an ffmpeg call built by {@link FfmpegCommand.Builder}.
 */
public interface Command {

    /**
     * Runs the command on the calling thread.
     *
     * @return the exit status, 0 on success
     */
    int execute();
}

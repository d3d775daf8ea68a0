/*
 * Reverses media by building ffmpeg commands with FfmpegCommand.Builder and running them on one
 * shared executor. reverseAudio re-encodes the audio in reverse in a single command. reverseVideo
 * reads the input's duration first. Inputs of 10000 or less are reversed in one pass. Longer ones
 * are cut into segments in workDir, each segment is reversed into MPEG-TS, and the pieces are
 * joined in reverse order. Public methods return an Observable that reports true only for exit
 * status 0. Any exception or UnsatisfiedLinkError is reported and forwarded to onError.
 */
package unnamed;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import unnamed.FfmpegCommand.Builder;
import video.ffmpeg.FfmpegExecutor;

public class VideoReverser {

    private FfmpegExecutor executor = new FfmpegExecutor();
    /**
     * The scratch path depends only on FileUtils.getProjectRootPath(0), so every instance resolves
     * to the same directory, and reverseSegments empties it on each call.
     */
    private String workDir = String.format("%s/%s", FileUtils.getProjectRootPath(0), "_videoshop_reverse_");

    // splits the input into 10 second stream copies named 0.mp4, 1.mp4, ... inside outputDir
    private int segmentVideo(String inputPath, String outputDir) {
        FfmpegCommand.Builder builder = new Builder(executor);
        builder.setInputPath(inputPath);
        // The %d in this pattern is left for ffmpeg's segment muxer to fill, which produces 0.mp4,
        // 1.mp4 and so on. That is the naming reverseSegments expects.
        builder.setOutputPath(String.format("%s/%s", outputDir, "%d.mp4"));
        builder.addPostInputOption("-y");
        builder.addPostInputOption("-f segment -segment_time 10");
        builder.addPostInputOption("-c copy");
        // -map 0 keeps every stream of the input in the segments, and -c copy avoids re-encoding
        // at this stage.
        builder.addPostInputOption("-map 0");

        Command command = builder.build();
        return command.execute();
    }

    public Observable<Boolean> reverseAudio(String inputPath, String outputPath) {
        Builder builder = new Builder(executor);
        builder.setInputPath(inputPath);
        builder.setOutputPath(outputPath);
        builder.addPostInputOption("-y"); // override output
        builder.addPostInputOption("-c:a aac");
        // areverse reverses the audio samples, and the result is re-encoded as AAC.
        builder.addPostInputOption("-af areverse");

        return executeAsync(builder.build());
    }

    // videos up to 10 seconds are reversed in one pass, longer ones segment by segment
    public Observable<Boolean> reverseVideo(String inputPath, String outputPath) {
        return Observable.create(new Emitter<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> callback) throws Exception {
                try {
                    int width = Quality.HD.getWidth();
                    int height = Quality.HD.getHeight();

                    long duration = MediaFileUtils.getDuration(inputPath);
                    int status = (duration <= 10000L)
                    ? reverseShortVideo(inputPath, outputPath, width, height)
                    : reverseSegments(inputPath, outputPath, width, height);

                    // Failure is signalled in two ways: a non-zero exit status arrives as
                    // onSuccess(false), while a thrown error arrives through onError.
                    callback.onSuccess(status == 0);

                } catch (UnsatisfiedLinkError | Exception e) {
                    ErrorReporter.getInstance().report(e, VideoReverser.class.getSimpleName());
                    callback.onError(e);
                }
            }
        });
    }

    private int reverseShortVideo(String inputPath, String outputPath, int width, int height) {
        Builder builder = new Builder(executor);
        builder.setInputPath(inputPath);
        builder.setOutputPath(outputPath);

        // -noautorotate stops ffmpeg from applying the input's rotation, so frames are processed
        // in their stored orientation.
        builder.addPreInputOption("-noautorotate");
        builder.addPostInputOption("-y"); // override output
        builder.addPostInputOption("-c:v mpeg4 -c:a aac -q:v 3");
        // min(W,iw) and min(H,ih) cap the size at the HD dimensions without upscaling, and
        // force_original_aspect_ratio=decrease keeps the proportions. reverse and areverse then
        // flip the video and audio.
        builder.addPostInputOption(
                String.format(Locale.US, "-vf scale='min(%d,iw)':'min(%d,ih)':force_original_aspect_ratio=decrease,reverse -af areverse", width, height));

        return builder.build().execute();
    }

    private int transcodeSegment(String inputPath, String outputPath, int width, int height) {
        Builder builder = new Builder(executor);
        builder.setInputPath(inputPath);
        builder.setOutputPath(outputPath);
        builder.addPreInputOption("-noautorotate");
        builder.addPostInputOption("-y"); // override output
        builder.addPostInputOption("-c:v mpeg4 -c:a aac -q:v 3");
        builder.addPostInputOption(
                String.format(Locale.US, "-vf scale='min(%d,iw)':'min(%d,ih)':force_original_aspect_ratio=decrease,reverse -af areverse", width, height));
        // MPEG-TS output allows the concat protocol in concatSegments to join segments by plain
        // byte concatenation.
        builder.addPostInputOption("-f mpegts");

        return builder.build().execute();
    }

    private int reverseSegments(String inputPath, String outputPath, int width, int height) {
        File dir = new File(workDir);
        dir.mkdirs();

        // The directory is emptied before segmenting because the count below treats every entry as
        // a segment.
        FileUtils.clearDirectory(workDir);

        if (!dir.exists()) {
            return -1;
        }

        int retCode = segmentVideo(inputPath, workDir);
        if (retCode != 0) {
            // failed
            return retCode;
        }

        // Worked example: a 25 second input yields 0.mp4, 1.mp4 and 2.mp4, so count is 3.
        int count = dir.list().length;
        List<String> files = new LinkedList<>();

        for (int i = 0; i < count; i++) {
            String source = String.format(Locale.US, "%s/%d.%s", workDir, i, "mp4");
            String target = String.format(Locale.US, "%s/%s%d.%s", workDir, "intermediate", i, "ts");

            // Inserting at index 0 reverses the order, so the 3-segment example ends as
            // intermediate2.ts, intermediate1.ts, intermediate0.ts. The last part of the source
            // therefore plays first.
            files.add(0, target);

            int result = transcodeSegment(source, target, width, height);
            // The first failing segment stops the loop and its status is returned, leaving later
            // segments untranscoded.
            if (result != 0) {
                return result;
            }
        }

        return concatSegments(files, outputPath, MediaFileUtils.getRotation(inputPath));
    }

    private int concatSegments(List<String> files, String outputPath, int rotation) {
        StringBuilder sb = new StringBuilder();
        sb.append("concat:");

        boolean isFirst = true;
        for (String file : files) {
            // Builds an input such as concat:a.ts|b.ts, with no separator before the first file.
            sb.append(isFirst ? "" : "|").append(file);
            isFirst = false;
        }

        //ffmpeg -y -i "concat:seg1.ts|seg2.ts|seg3.ts" -c copy output.mp4
        Builder builder = new Builder(executor);
        builder.setInputPath(sb.toString());
        builder.setOutputPath(outputPath);
        builder.addPostInputOption("-y"); // override output
        builder.addPostInputOption("-c copy");
        // aac_adtstoasc converts the AAC framing carried in MPEG-TS into the form the MP4
        // container stores.
        builder.addPostInputOption("-bsf:a aac_adtstoasc");

        // The input's rotation is written back negated, so a rotation of 90 becomes rotate=-90.
        // This restores orientation metadata that -noautorotate left out of the segments.
        builder.addPostInputOption("-metadata:s:v rotate=-" + rotation);

        Command command = builder.build();

        return command.execute();
    }

    /**
     * Running the command is deferred until the Observable's subscribe callback runs, rather than
     * happening when this method is called.
     */
    private Observable<Boolean> executeAsync(final Command command) {
        return Observable.create(new Emitter<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> callback) throws Exception {
                try {
                    int status = command.execute();
                    callback.onSuccess(status == 0);
                } catch (UnsatisfiedLinkError | Exception e) {
                    ErrorReporter.getInstance().report(e, VideoReverser.class.getSimpleName());
                    callback.onError(e);
                }
            }
        });
    }

}

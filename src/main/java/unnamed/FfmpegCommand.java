/*
 * Assembles an ffmpeg argument list from options gathered by the Builder and runs it through the
 * FfmpegExecutor the Builder was given. The Builder splits each option string on spaces into its
 * pre-input or post-input list. build() then passes those lists and both paths to the private
 * constructor. execute() checks that both paths are non-empty, builds the array as ffmpeg, the
 * pre-input options, -i, the input path, the post-input options and the output path, and returns
 * whatever the executor returns.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import video.ffmpeg.FfmpegExecutor;

public class FfmpegCommand implements Command {
    
    
    private final FfmpegExecutor executor;
    private final String inputPath;
    private final String outputPath;
    private final List<String> postInputOptions;
    private List<String> preInputOptions;
    
    @Override
    public int execute() {
        // Missing paths are caught here, at execution time, not when build() runs.
        if (TextUtils.isEmpty(inputPath)) {
            throw new IllegalArgumentException("No input file specified");
        }

        if (TextUtils.isEmpty(outputPath)) {
            throw new IllegalArgumentException("No output file specified");
        }

        return executor.execute(buildArguments());
    }
    
    private String[] buildArguments() {
        // A new list each time, so the builder's lists stay as they were given.
        List<String> arguments = new ArrayList<>(preInputOptions);
        // Inserting at index 0 puts "ffmpeg" ahead of the copied pre-input options. Example: pre
        // ["-y"], input a.mp4, post ["-c", "copy"] and output b.mp4 give ffmpeg -y -i a.mp4 -c
        // copy b.mp4.
        arguments.add(0, "ffmpeg");
        arguments.add("-i");
        arguments.add(inputPath);
        arguments.addAll(postInputOptions);
        arguments.add(outputPath);

        return arguments.toArray(new String[0]);
    }
    
    private FfmpegCommand(Builder builder) {
        this.executor = builder.executor;
        this.inputPath = builder.inputPath;
        this.outputPath = builder.outputPath;
        // The command holds the builder's own list objects, so options added through the same
        // builder after build() also appear in this command's arguments.
        this.postInputOptions = builder.postInputOptions;
        this.preInputOptions = builder.preInputOptions;
    }

    public static class Builder {

        private final FfmpegExecutor executor;
        private List<String> preInputOptions, postInputOptions;
        private String inputPath;
        private String outputPath;

        public Builder(FfmpegExecutor executor) {
            this.executor = executor;
            postInputOptions = new ArrayList<>();
            preInputOptions = new ArrayList<>();
        }

        public Builder addPreInputOption(String arg) {
            addOptions(arg, preInputOptions);
            return this;
        }

        public Builder addPostInputOption(String arg) {
            addOptions(arg, postInputOptions);
            return this;
        }

        public Builder setInputPath(String arg) {
            this.inputPath = arg;
            return this;
        }

        public Builder setOutputPath(String arg) {
            this.outputPath = arg;
            return this;
        }

        public Command build() {
            // Call private constructor
            return new FfmpegCommand(this);
        }

        private void addOptions(String arg, List<String> list) {
            if (!TextUtils.isEmpty(arg)) {
                // Example: " -c copy " is trimmed and split into "-c" and "copy". A null or empty
                // string adds nothing.
                Collections.addAll(list, arg.trim().split(" "));
            }
        }
    }
}

package com.pribelio.app.ui.editvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.TestApp;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.VideoProject;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import unnamed.FileUtils;

/**
 * Reverse from the editor's toolbar with Pro, on clips and a music track made by the ffmpeg program,
 * which also does the reversing.
 */
@RunWith(RobolectricTestRunner.class)
public class ReverseTest extends TestApp {

    @Test
    public void reverseInsertsReversedClipAfterKeptSource() throws Exception {
        VideoProject project = saveProjectWithClips("Reverse", 2);
        List<String[]> before = clipRows(project, "id, file");
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1.5:size=64x64:rate=10", "-f", "lavfi", "-i", "sine=duration=1.5",
                before.get(0)[1]);

        File reversed = reverseFirstClip(project, 1500);

        List<String[]> after = clipRows(project, "id, file");
        assertEquals(3, after.size());
        assertEquals(before.get(0)[0], after.get(0)[0]);
        assertEquals(reversed.getPath(), after.get(1)[1]);
        assertEquals(before.get(1)[0], after.get(2)[0]);
        assertEquals(1.5, duration(reversed), 0.2);
    }

    @Test
    public void clipOver10SecondsIsReversedSegmentBySegment() throws Exception {
        VideoProject project = saveProject("Long");
        addClip(project, 0, 12000);
        String source = clipRows(project, "file").get(0)[0];
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=12:size=64x64:rate=5", "-f", "lavfi", "-i", "sine=duration=12",
                "-g", "10", source);
        // Its length, as the device reads it, sends it down the segment path.
        describeVideo(source, 12000);

        File reversed = reverseFirstClip(project, 12000);

        List<String[]> after = clipRows(project, "file");
        assertEquals(2, after.size());
        assertEquals(source, after.get(0)[0]);
        assertEquals(reversed.getPath(), after.get(1)[0]);
        assertEquals(12, duration(reversed), 0.5);
        String[] segments = new File(FileUtils.getProjectRootPath(0), "_videoshop_reverse_").list();
        Arrays.sort(segments);
        assertEquals(Arrays.asList("0.mp4", "1.mp4", "intermediate0.ts", "intermediate1.ts"), Arrays.asList(segments));
    }

    @Test
    public void reversedMusicTrackIsAdded500MsAfterIt() throws Exception {
        VideoProject project = saveProject("Music");
        addClip(project, 0, 5000);
        File song = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.m4a");
        ffmpeg("-f", "lavfi", "-i", "sine=duration=2", song.getPath());
        addSound(project, "Song", song, AudioData.TYPE_MUSIC, 100);
        EditVideoActivity activity = openEditor(project.getId()).get();
        VideoshopApp.from(activity).getAppContext().setProUnlocked(true);
        waitWithClock(() -> audioBubble(activity) != null);
        activity.selectBubble(audioBubble(activity));
        idle();

        tapTool(activity, R.drawable.toolbar_reverse_btn);

        waitUntil(() -> audios(project).size() == 2);
        AudioData reversed = audios(project).get(1);
        assertEquals(500, audios(project).get(0).getStartTime());
        assertEquals(1000, reversed.getStartTime());
        assertEquals("Song", reversed.getTitle());
        assertEquals(2, duration(new File(reversed.getFile())), 0.2);
    }

    /**
     * Buys Pro (test code only), selects the first clip, taps Reverse and waits for the reversed clip
     * to be stored; returns the reversed file. Its name is known once ffmpeg writes it, and the device's
     * media framework is told what it reads from it before the editor takes it in (the main looper
     * stands still meanwhile).
     */
    private File reverseFirstClip(VideoProject project, int durationMs) throws Exception {
        int clips = clipRows(project, "id").size();
        EditVideoActivity activity = openEditor(project.getId()).get();
        VideoshopApp.from(activity).getAppContext().setProUnlocked(true);
        // The folder that the editor names the reversed file in, cleared of what earlier tests left
        // there (its path is fixed when FileUtils loads).
        File dir = new File(FileUtils.getVideoFilePath(project.getId(), "")).getParentFile();
        FileUtils.clearDirectory(dir.getPath());
        tapClip(activity, 0);
        tapTool(activity, R.drawable.toolbar_reverse_btn);

        FilenameFilter output = (d, name) -> name.endsWith("_example_reverse_.mp4");
        long end = System.currentTimeMillis() + 20000;
        while (dir.list(output) == null || dir.list(output).length == 0) {
            assertTrue("no reversed file", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        File reversed = dir.listFiles(output)[0];
        describeVideo(reversed.getPath(), durationMs);
        waitUntil(() -> clipRows(project, "id").size() == clips + 1);
        return reversed;
    }

    /** What the device's media framework reads from the file: one 64x64 video track and its length. */
    private static void describeVideo(String path, int durationMs) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG4, 64, 64), new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
    }

    /** Writes a media file with the ffmpeg program from the inputs and options given (the last is the output). */
    private static void ffmpeg(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-y";
        command[2] = "-v";
        command[3] = "error";
        System.arraycopy(args, 0, command, 4, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** The length in seconds of the media file, as ffprobe reads it. */
    private static double duration(File file) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", file.getPath()).start();
        String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();
        assertEquals(0, probe.waitFor());
        return Double.parseDouble(out);
    }
}

/*
 * Drives the editor's three import routes and checks both what is stored and what the user sees.
 * Each test starts with the media read permissions from the setup method, stores or creates a
 * project, starts the editor, triggers the route and waits on real background threads through the
 * base class's looper helpers. Results are read back from the database (clip rows, the project's
 * log text) and from Robolectric's record of started activities and shown dialogs. The helpers at
 * the end write the media file, describe it to the media shadows and lay out the picker grid.
 */
package com.pribelio.app.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.TestApp;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.camera.CameraActivity;
import com.pribelio.app.ui.editvideo.EditVideoActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import unnamed.FileUtils;
import unnamed.VideoLayout;

/**
 * Importing into the editor: from the gallery picker, from a share and from the camera. The media
 * files are a few bytes; the picked gallery video is described to Robolectric's media shadows (a
 * video track, its size and length), the shared one is not, so its import ends in ProjectEditor's
 * error path. The camera screen itself is not hosted: its preview needs a camera and GL, and its
 * RotatingCameraUi asks for a new layout after every layout, which never lets the paused main
 * looper go idle.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryPickerActivityTest extends TestApp {

    /**
     * The content of every media file these tests write; the shared-video test compares the copy
     * in the project folder to these bytes one by one.
     */
    private static final byte[] CLIP_BYTES = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

    /**
     * Runs before each test, so every test starts with both media read permissions already granted
     * to the application.
     */
    @Before
    public void grantMediaAccess() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES");
    }

    @Test
    public void galleryImportAddsPickedVideoToEditor() throws Exception {
        VideoProject project = saveProject("Trip");
        ActivityController<EditVideoActivity> editorController = launchEditor(project.getId());
        EditVideoActivity editor = editorController.get();
        // The file must exist for the import to find it; its bytes alone carry no track, size or
        // length.
        File video = writeFile(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "beach.mp4"));
        // Without this the import could not read a codec, size or duration, and the checks on the
        // stored clip below would fail.
        describeVideo(video.getAbsolutePath(), 640, 360, 2000);
        // Puts the in-memory provider under the media store authority, so the picker's query reads
        // the row inserted next; the provider gives it _ID 1.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, video.getAbsolutePath());
        values.put(MediaStore.Video.Media.DURATION, 2000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        // Robolectric records the picker start instead of running it, so the request code and the
        // project id under "video_id" can be checked here.
        editor.findViewById(R.id.ivAddClip).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(GalleryPickerActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(project.getId(), request.intent.getIntExtra("video_id", -1));

        // The picker is built from the recorded intent so that it gets exactly the extras the
        // editor sent.
        GalleryPickerActivity picker = Robolectric.buildActivity(GalleryPickerActivity.class, request.intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.gallery_picker_recycler_view);
        // The grid fills from a background load; exactly one item means the single inserted row
        // arrived.
        waitUntil(() -> grid.getAdapter().getItemCount() == 1);
        // A RecyclerView creates its row views only when laid out; without this getChildAt(0) is
        // null.
        layout(grid);
        grid.getChildAt(0).performClick();
        // Lays out again so the rebound row shows its selection overlay.
        layout(grid);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.gallery_item_selection_view).getVisibility());
        picker.findViewById(R.id.top_bar_done_button).performClick();
        waitUntil(picker::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The picker returns the ids of the clip rows it created; the first is loaded to check
        // what the import stored.
        List<Integer> ids = result.getBundleExtra("videoshop_gallery_bundle").getIntegerArrayList("videoshop_gallery_videos");
        VideoClip clip = DatabaseHelper.getInstance().videoClipDao().queryForId(ids.get(0));
        assertEquals(video.getAbsolutePath(), clip.getFile());
        assertEquals("video/avc", clip.getCodec());
        assertEquals(640, clip.getVideoWidth());
        assertEquals(360, clip.getVideoHeight());
        assertEquals(2000, clip.getDuration());

        // Hands the picker's result to the editor as if the picker had returned.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The log entry naming the new clip's id marks the end of the editor's import, after which
        // the active project's clip list is complete.
        waitUntil(() -> DatabaseHelper.getInstance().projectInfoDao().findByProject(project).getLogData().endsWith(" IMPORT[" + clip.getId() + "|]"));
        assertEquals(1, VideoProjectScope.getInstance().getActiveProject(editor).getClipList().size());
        assertNotNull(editor.getVideoPlayer());
        // Closing the editor stops its frame extraction, which would otherwise outlive the test.
        editorController.pause().stop().destroy();
    }

    @Test
    public void sharedVideoIsCopiedIntoProjectAndItsFailedImportReported() throws Exception {
        // A content URI with no file behind it; the registered stream is all a read through the
        // resolver gets.
        Uri shared = Uri.parse("content://com.example.files/clip");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(CLIP_BYTES));
        // Project id 0 makes the editor create a new project; the send action with the stream
        // extra makes it treat the start as a share.
        Intent intent = EditVideoActivity.createIntent(RuntimeEnvironment.getApplication(), 0, true);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, shared);

        EditVideoActivity editor = launch(EditVideoActivity.class, intent).get();
        // The import fails because nothing describes the copied file to the media shadows, and the
        // failure shows as an alert.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        VideoProject project = VideoProjectScope.getInstance().getActiveProject(editor);
        // The new project's video folder holds exactly one file, the copy of the shared stream.
        File[] copies = new File(FileUtils.getVideoPath(project.getId())).listFiles();
        assertEquals(1, copies.length);
        assertArrayEquals(CLIP_BYTES, Files.readAllBytes(copies[0].toPath()));
        assertTrue(message((AlertDialog) ShadowDialog.getLatestDialog()).startsWith("Do not support this format"));
        String log = DatabaseHelper.getInstance().projectInfoDao().findByProject(project).getLogData();
        // The failed import is still logged, and no clip row is left behind.
        assertTrue(log, log.endsWith("IMPORT (error)"));
        assertEquals(0, DatabaseHelper.getInstance().videoClipDao().queryForAll().size());
    }

    @Test
    public void recordWithoutCameraReportsItAndWithCameraOpensCameraScreen() throws Exception {
        // The permissions alone are not enough: the package manager reports no camera yet, so the
        // first tap shows the error and starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        VideoProject project = saveProject("Trip");
        EditVideoActivity editor = launchEditor(project.getId()).get();

        editor.findViewById(R.id.ivActionRecordNew).performClick();
        idle();
        assertEquals(editor.getString(R.string.permission_feature_error_camera), message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(editor).getNextStartedActivityForResult());

        // Once the device reports a camera, the same tap starts the camera screen for a result
        // with request code 2.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        editor.findViewById(R.id.ivActionRecordNew).performClick();
        // Lets butterknife re-enable clicks (a static flag) before the next test.
        idle();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        assertEquals(CameraActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(project.getId(), request.intent.getIntExtra("video_id", -1));
        // The orientation travels as an enum ordinal, here expected to be that of SQUARE.
        assertEquals(VideoLayout.Orientation.SQUARE.ordinal(), request.intent.getIntExtra("project_orientation", -1));
    }

    /** What the device's media framework reads from the file: one video track and its size and length. */
    private static void describeVideo(String path, int width, int height, int durationMs) {
        // Registers one AVC track with 16 bytes of sample data, which is where the clip's codec
        // comes from.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), new byte[16]);
        // The retriever shadow answers with strings, so the length and size are stored in text
        // form.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
    }

    private static File writeFile(File file) throws Exception {
        // Creates the folder if it does not exist yet; Files.write would fail without it.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), CLIP_BYTES);
        return file;
    }

    private static void layout(RecyclerView list) {
        // A fixed 480 by 800 size is enough to lay out the single row of the grid.
        TestApp.layout(list, 480, 800);
    }
}

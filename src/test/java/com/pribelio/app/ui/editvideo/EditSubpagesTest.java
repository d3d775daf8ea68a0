package com.pribelio.app.ui.editvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.TestApp;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.adjustdisplay.AdjustDisplayFragment;
import com.pribelio.app.ui.fragment.PhotoBarFragment;
import com.pribelio.app.ui.resize.ResizeVideoFragment;
import com.pribelio.app.ui.speedvideo.SpeedVideoFragment;
import com.pribelio.app.ui.tiltshift.TiltShiftFragment;
import com.pribelio.app.ui.trimvideo.TrimVideoFragment;
import com.pribelio.app.ui.widget.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import unnamed.ColorPalette;
import unnamed.ErrorReporter;
import unnamed.ErrorType;
import unnamed.FilterAdjustListener;

/**
 * The editor's subpages for one clip (trim, speed, display, tilt-shift, resize) and the photo
 * duration bar, opened from the toolbar / the clip strip of a project whose clip files are empty.
 * Transcoding needs a codec that Robolectric lacks, so the apply steps end in their error paths and
 * the stored rows are checked to be as they were.
 */
@RunWith(RobolectricTestRunner.class)
public class EditSubpagesTest extends TestApp {

    /**
     * The error an encode meets here: MediaCodec gives no input surface under Robolectric, so the
     * encoder's EGL surface refuses the null surface.
     */
    private static final String NO_ENCODER_SURFACE = "surface";

    @Test
    public void trimDoneWithFailingTranscodeShowsErrorAndKeepsClip() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 1);
        EditVideoActivity activity = launchEditor(project.getId()).get();
        String[] before = stored(project).get(0);

        Fragment page = openToolPage(activity, R.drawable.toolbar_trim_btn);
        assertTrue(page instanceof TrimVideoFragment);

        // One step of the next-frame button moves the start handle 33 ms in: 33..3000 can be trimmed.
        press(page.getView().findViewById(R.id.trim_timeline_next_button));
        View done = page.getView().findViewById(R.id.edit_subscreen_done_button);
        waitUntil(done::isEnabled);
        done.performClick();

        assertTranscodeFailed(activity, project, before, ErrorType.TRIM_ERROR);
        assertTrue(page.isAdded());
    }

    @Test
    public void speedDoneWithFailingTranscodeShowsErrorAndKeepsClip() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 1);
        EditVideoActivity activity = launchEditor(project.getId()).get();
        String[] before = stored(project).get(0);

        Fragment page = openToolPage(activity, R.drawable.toolbar_speed_btn);
        assertTrue(page instanceof SpeedVideoFragment);

        SeekBar speed = page.getView().findViewById(R.id.sbAdjustSpeed);
        drag(speed, 0.5f, 0.9f);
        TextView label = page.getView().findViewById(R.id.tvSpeedValue);
        String shown = label.getText().toString();
        assertTrue(shown.endsWith("x") && Float.parseFloat(shown.substring(0, shown.length() - 1)) > 1.5f);
        View done = page.getView().findViewById(R.id.edit_subscreen_done_button);
        assertTrue(done.isEnabled());
        done.performClick();

        assertTranscodeFailed(activity, project, before, ErrorType.FAILED);
        assertTrue(page.isAdded());
    }

    @Test
    public void displaySeekBarDrivesPlayerFilterAndFailedApplyKeepsClip() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 1);
        EditVideoActivity activity = launchEditor(project.getId()).get();
        String[] before = stored(project).get(0);

        Fragment page = openToolPage(activity, R.drawable.toolbar_display_btn);
        assertTrue(page instanceof AdjustDisplayFragment);
        FilterAdjustListener filter = (FilterAdjustListener) activity.getVideoPlayer().getCurrentFilter();
        assertEquals(0f, value(filter, "brightness"), 0f);

        // Brightness is the kind selected first; its bar runs -100..+100 over 200 steps.
        SeekBar bar = page.getView().findViewById(R.id.sbAdjustDisplayVolume);
        drag(bar, 0.5f, 0.9f);
        int percent = bar.getProgress() / 2;
        assertTrue(percent > 50);
        assertEquals("+" + (percent * 2 - 100),
                ((TextView) page.getView().findViewById(R.id.adjust_video_filter_strength_text_view)).getText().toString());
        assertTrue(value(filter, "brightness") > 0f);
        assertEquals(1f, value(filter, "contrast"), 0f);

        View done = page.getView().findViewById(R.id.edit_subscreen_done_button);
        assertTrue(done.isEnabled());
        done.performClick();

        assertTranscodeFailed(activity, project, before, ErrorType.FAILED);
    }

    @Test
    public void tiltShiftWithoutProShowsAccessPromptAndTranscodesNothing() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 1);
        EditVideoActivity activity = launchEditor(project.getId()).get();
        String[] before = stored(project).get(0);

        Fragment page = openToolPage(activity, R.drawable.toolbar_tilt_shift_btn);
        assertTrue(page instanceof TiltShiftFragment);

        page.getView().findViewById(R.id.tilt_shift_linear_button).performClick();
        idle();
        View done = page.getView().findViewById(R.id.edit_subscreen_done_button);
        assertTrue(done.isEnabled());
        done.performClick();
        idle();

        Dialog prompt = declineProPrompt(activity);
        Thread.sleep(300);
        idle();

        assertFalse(prompt.isShowing());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog);
        }
        assertRowsUnchanged(project, before);
        assertFalse(log(project).contains(ErrorType.FAILED));
        assertTrue(page.isAdded());
    }

    @Test
    public void tiltShiftDoneWithoutModeClosesPageWithoutProPrompt() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 1);
        EditVideoActivity activity = launchEditor(project.getId()).get();
        String[] before = stored(project).get(0);

        Fragment page = openToolPage(activity, R.drawable.toolbar_tilt_shift_btn);
        assertTrue(page instanceof TiltShiftFragment);

        // The mode stays NONE; Done is enabled once the player is ready.
        View done = page.getView().findViewById(R.id.edit_subscreen_done_button);
        waitUntil(done::isEnabled);
        done.performClick();
        idle();

        waitUntil(() -> subpage(activity) == null);
        assertFalse(page.isAdded());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
        assertRowsUnchanged(project, before);
    }

    @Test
    public void resizeDoneStoresClipZoomAndProjectBackgroundColour() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 1);
        // The clip's first frame, as a retriever would decode it: the crop view shows it. The
        // thumbnail is sized against the back camera's 720p profile.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_720P, 2, 2, 12000000, 30, 1280, 720, 3, 96000, 48000, 2));
        String file = stored(project).get(0)[1];
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(file), 0L,
                Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        EditVideoActivity activity = launchEditor(project.getId()).get();
        String[] before = stored(project).get(0);

        Fragment page = openToolPage(activity, R.drawable.toolbar_resize_btn);
        assertTrue(page instanceof ResizeVideoFragment);

        TouchImageView crop = page.getView().findViewById(R.id.vCropView);
        waitUntil(() -> crop.getDrawable() != null && crop.getVisibility() == View.VISIBLE && crop.getWidth() > 0);
        pinch(crop, 20, crop.getWidth() * 0.6f, crop.getWidth() * 0.8f);
        float zoom = crop.getCurrentZoom();
        assertTrue(zoom > 1.2f);
        drag(crop, 0.3f, 0.6f);
        RecyclerView colours = page.getView().findViewById(R.id.rvLetterBox);
        colours.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        View done = page.getView().findViewById(R.id.edit_subscreen_done_button);
        assertTrue(done.isEnabled());
        done.performClick();

        waitUntil(() -> subpage(activity) == null);
        assertEquals(new ColorPalette.ColorAdapter(activity).getColor(2), Integer.parseInt(storedProject(project)[0]));
        String[] after = stored(project).get(0);
        assertEquals(before[0], after[0]);
        assertEquals(before[1], after[1]);
        assertEquals(before[2], after[2]);
        assertEquals(zoom, Float.parseFloat(after[3]), 0.0001f);
        // A swipe to the right shows more of the left side: the offset runs the other way.
        assertTrue(Float.parseFloat(after[4]) > 0f);
        assertEquals(0f, Float.parseFloat(after[5]), 0f);
        assertEquals(before[6], after[6]);
    }

    @Test
    public void photoDurationDoneWithFailingEncodeKeepsPhotoClip() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 1);
        VideoClip photo = DatabaseHelper.getInstance().videoClipDao().queryForAll().get(0);
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        photo.setType(0);
        photo.setOriginalFile(image.getAbsolutePath());
        DatabaseHelper.getInstance().videoClipDao().update(photo);
        // The first frame of the photo's still video, as a retriever would decode it; the new
        // still video is then encoded from it.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(photo.getFile()), 0L, picture);
        project.refresh();
        EditVideoActivity activity = launchEditor(project.getId()).get();
        String[] before = stored(project).get(0);

        tapClip(activity, 0);
        tapClip(activity, 0);
        Fragment bar = activity.getSupportFragmentManager().findFragmentById(R.id.llBottomContainer);
        assertTrue(bar instanceof PhotoBarFragment);
        SeekBar seekBar = bar.getView().findViewById(R.id.sbPhotoDuration);
        drag(seekBar, 0.3f, 0.6f);
        View done = bar.getView().findViewById(R.id.duration_bar_done_button);
        assertTrue(done.isEnabled());
        ErrorReporter.getInstance().clear();
        done.performClick();
        idle();

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.processing), shadowOf(progress).getMessage().toString());
        waitUntil(() -> ErrorReporter.getInstance().getReport().contains("[ProjectEditor]"));
        waitUntil(() -> !progress.isShowing());
        assertTrue(ErrorReporter.getInstance().getReport().contains(NO_ENCODER_SURFACE));
        assertRowsUnchanged(project, before);
        assertEquals(3000, activity.editPresenter.getSelectedClip().getDuration());
    }

    // ---- helpers ----

    private static Fragment subpage(EditVideoActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.edit_video_subpage_container);
    }

    /** Selects the first clip and taps the toolbar tool with the icon; returns the subpage it opens. */
    private static Fragment openToolPage(EditVideoActivity activity, int iconRes) throws Exception {
        tapClip(activity, 0);
        tapTool(activity, iconRes);
        return subpage(activity);
    }

    /** A short press (down, up) on a view. */
    private static void press(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Waits for an alert other than a progress dialog to show. */
    private static AlertDialog waitForAlert() {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertNotNull(title);
        return title.getText().toString();
    }

    /** A private value of the filter (the values go to the shader only, which has no getters). */
    private static float value(FilterAdjustListener filter, String name) throws Exception {
        Field field = FilterAdjustListener.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(filter);
    }

    private static String log(VideoProject project) {
        String log = DatabaseHelper.getInstance().projectInfoDao().findByProject(project).getLogData();
        return log == null ? "" : log;
    }

    /**
     * Waits for the error alert of an apply whose transcode failed, and checks that it names the
     * missing encoder surface, that the clip is stored as before and that the failure is logged.
     */
    private static void assertTranscodeFailed(EditVideoActivity activity, VideoProject project, String[] before, String logged) {
        AlertDialog error = waitForAlert();
        assertEquals(activity.getString(R.string.error), title(error));
        assertEquals(NO_ENCODER_SURFACE, message(error));
        assertRowsUnchanged(project, before);
        waitUntil(() -> log(project).contains(logged));
    }

    private static void assertRowsUnchanged(VideoProject project, String[] before) {
        List<String[]> rows = stored(project);
        assertEquals(1, rows.size());
        for (int i = 0; i < before.length; i++) {
            assertEquals(before[i], rows.get(0)[i]);
        }
    }

    /**
     * The stored clip rows of the project in clip order: id, file, duration, zoom_factor,
     * offset_x, offset_y, service_file (read past the DAO's object cache).
     */
    private static List<String[]> stored(VideoProject project) {
        return clipRows(project, "id, file, duration, zoom_factor, offset_x, offset_y, service_file");
    }

    /** The stored project row: bg_color. */
    private static String[] storedProject(VideoProject project) {
        try {
            return DatabaseHelper.getInstance().videoClipDao().queryRaw(
                    "SELECT bg_color FROM video_projects WHERE id = ?",
                    String.valueOf(project.getId())).getFirstResult();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

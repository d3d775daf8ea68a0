/*
 * Exercises the export screen and the screens reached from it, on a project with one clip. start
 * makes the project active in VideoProjectScope and launches SaveVideoActivity through
 * createIntent; tests then click views and wait on dialogs, logs and session events. The GIF tests
 * get their intent from gifSettingsIntent, which fakes a finished 320x240, 2500 ms export by
 * registering metadata with the media retriever shadow, then captures the intent the save screen
 * starts for a result. The player test repeats the launcher's long-press gesture inline.
 */
package com.pribelio.app.ui.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.TestApp;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoFrame;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.activity.GifExportSettingsActivity;
import com.pribelio.app.ui.activity.PlayVideoActivity;
import com.pribelio.app.ui.common.widget.VideoTimelineListView;
import com.pribelio.app.ui.fragment.MoviePlayerFragment;
import com.pribelio.app.ui.player.VideoPlayerView;
import com.pribelio.app.ui.projects.ProjectsActivity;
import com.pribelio.app.ui.promo.PromoActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import unnamed.ErrorReporter;
import unnamed.SessionManager;
import unnamed.TimeFormatter;

/**
 * The project's clip is an empty file, so the exporter's transcoder fails under Robolectric and the
 * export ends through its error path.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveVideoActivityTest extends TestApp {

    @Test
    public void saveToGalleryStartsExportThatFailsAndFreesTheScreen() throws Exception {
        VideoProject project = saveProjectWithClip();
        SaveVideoActivity activity = start(project);
        View saveButton = activity.findViewById(R.id.savevideo_gallery_save);

        saveButton.performClick();

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // While the export runs, the save button is disabled so a second export cannot start;
        // after the failure, both it and the grid must be enabled again.
        assertFalse(saveButton.isEnabled());
        waitUntil(() -> !progress.isShowing());
        assertTrue(saveButton.isEnabled());
        assertTrue(activity.findViewById(R.id.savevideo_grid).isEnabled());
        String log = DatabaseHelper.getInstance().projectInfoDao().findByProject(project).getLogData();
        // Exactly one SAVE entry is logged: its first field may be any number and the rest must be
        // 30, 0 and 2, as in " SAVE[1234|30|0|2]".
        assertTrue(log, log.matches(" SAVE\\[\\d+\\|30\\|0\\|2\\]"));
        // The share event must match this text exactly, including the 3000 ms figure.
        assertTrue(SessionManager.getInstance().getEvents().contains("Share: Camera Roll (3000 ms)"));
    }

    @Test
    public void gifWithoutProShowsUpgradeAndExportsNothing() throws Exception {
        VideoProject project = saveProjectWithClip();
        SaveVideoActivity activity = start(project);
        GridView grid = activity.findViewById(R.id.savevideo_grid);

        // Position and id 8 select the GIF entry; the click passes a null view.
        grid.performItemClick(null, 8, 8);
        idle();

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Accepting the prompt leads to the Pro offer; no export runs, so no project info row is
        // created.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PromoActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(SessionManager.getInstance().getEvents().contains("pro_from_gif @SaveVideoActivity"));
        assertNull(DatabaseHelper.getInstance().projectInfoDao().findByProject(project));
    }

    @Test
    public void playFromLauncherOpensPlayerOnProjectWhoseClipCannotBeDecoded() throws Exception {
        VideoProject project = saveProjectWithClip();
        ProjectsActivity launcher = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        RecyclerView list = launcher.findViewById(R.id.rvProjects);
        waitUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);

        View row = list.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // The touch uses the row's half width and height from the list origin, which lands on the
        // first row because that row sits at the top left.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        // Item 1 of the long-press menu starts the player.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), started.getComponent().getClassName());

        // The report is cleared first, so the wait below only sees an entry written while this
        // player runs.
        ErrorReporter.getInstance().clear();
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, started).setup().get();
        // Playing the undecodable clip must log a MediaPlayerWrapper entry; after that, the player
        // must still be open on the same project and hold its player view.
        waitUntil(() -> ErrorReporter.getInstance().getReport().contains("[MediaPlayerWrapper]"));
        assertFalse(player.isFinishing());
        assertEquals(project.getId(), VideoProjectScope.getInstance().getActiveProject(player).getId());
        ViewGroup container = player.findViewById(R.id.play_video_player_container);
        assertTrue(container.getChildAt(0) instanceof VideoPlayerView);
    }

    @Test
    public void gifSettingsOpenThroughTheSaveScreenOnTheFinishedExport() throws Exception {
        GifExportSettingsActivity gif = open(GifExportSettingsActivity.class, gifSettingsIntent()).get();

        assertFalse(gif.isFinishing());
        assertTrue(gif.getSupportFragmentManager().findFragmentById(R.id.gif_player_holder) instanceof MoviePlayerFragment);
        // The right trim caption shows the full 2500 ms duration taken from the faked metadata.
        assertEquals(TimeFormatter.formatMillis(2500), ((TextView) gif.findViewById(R.id.trim_caption_right)).getText().toString());
        assertTrue(gif.findViewById(R.id.gif_export_done_button).isShown());
        assertTrue(gif.findViewById(R.id.boomerang_switch).isShown());
    }

    @Test
    public void gifSettingsLoadTimelineFramesQueuedWhileInBackground() throws Exception {
        Intent intent = gifSettingsIntent();
        Bitmap picture = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // Registers one frame for each millisecond from 0 to 2500 inclusive, 2501 frames in all;
        // ms * 1000 converts the time to microseconds, the unit of frame times, so any time the
        // strip asks for has a picture.
        for (long ms = 0; ms <= 2500; ms++) {
            ShadowMediaMetadataRetriever.addFrame(intent.getStringExtra("key_videofile"), ms * 1000, picture);
        }
        ActivityController<GifExportSettingsActivity> gif = Robolectric.buildActivity(GifExportSettingsActivity.class, intent)
                .create().start().resume();
        // Added to the inherited started list because this controller is built directly rather
        // than through the helpers.
        started.add(gif);

        // Left before its window shows, and back: the strip's frames are queued after the return.
        gif.pause().resume().visible();

        ViewGroup trimView = gif.get().findViewById(R.id.speed_video_timeline_view);
        ListAdapter strip = ((VideoTimelineListView) trimView.getChildAt(0)).getAdapter();
        // The strip is the timeline list's adapter, taken from the trim view's first child; the
        // wait passes once it has items and its first frame holds a picture.
        waitUntil(() -> strip != null && strip.getCount() > 0 && ((VideoFrame) strip.getItem(0)).getPicture() != null);
    }

    @Test
    public void advancedSettingsShowsSettingsPageAndBackShowsMainPage() throws Exception {
        SaveVideoActivity activity = start(saveProjectWithClip());
        View saveButton = activity.findViewById(R.id.savevideo_gallery_save);
        View resolution = activity.findViewById(R.id.savevideo_resolution);
        assertTrue(saveButton.isShown());
        assertFalse(resolution.isShown());

        // Opening export settings swaps the pages: the resolution view becomes visible and the
        // save button is hidden, and back reverses this.
        activity.findViewById(R.id.savevideo_export_settings).performClick();
        idle();
        assertTrue(resolution.isShown());
        assertFalse(saveButton.isShown());

        activity.findViewById(R.id.savevideo_back).performClick();
        idle();
        assertTrue(saveButton.isShown());
        assertFalse(resolution.isShown());
    }

    /** The editor makes the project active before the export screens open. */
    private static SaveVideoActivity start(VideoProject project) {
        // Called only for its effect of making the project active; the returned project is
        // ignored.
        VideoProjectScope.getInstance().getActiveProject(project.getId());
        Intent intent = SaveVideoActivity.createIntent(RuntimeEnvironment.getApplication(), project.getId(), null, null, 1.0f);
        return launch(SaveVideoActivity.class, intent).get();
    }

    /** The GIF settings' intent, as the save screen starts them on a finished 320x240, 2500 ms export. */
    private static Intent gifSettingsIntent() throws Exception {
        SaveVideoActivity activity = start(saveProjectWithClip());
        File export = new File(RuntimeEnvironment.getApplication().getFilesDir(), "export.mp4");
        // createNewFile returns false when the file already exists, so the assert also requires a
        // fresh file.
        assertTrue(export.createNewFile());
        // The metadata is keyed by this data source, which is built from the same file URI the GIF
        // screen reads.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(export));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");

        // The export path and its 320x240 size are handed to the save screen, which starts the GIF
        // settings for a result; that request's intent is returned.
        activity.showGifResult(export.getAbsolutePath(), new Point(320, 240));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static VideoProject saveProjectWithClip() throws Exception {
        VideoProject project = saveProjectWithClips("Trip", 1);
        // Recounts the project's duration and frames after its clip has been saved, so the screens
        // see totals that include the clip.
        project.recountVideoDurationAndFrames();
        return project;
    }
}

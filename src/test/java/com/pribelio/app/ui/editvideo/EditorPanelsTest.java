package com.pribelio.app.ui.editvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.TestApp;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.RecordMode;
import com.pribelio.app.entity.Recordings;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.fragment.SoundBarFragment;
import com.pribelio.app.ui.fragment.VideoClipVolumeFragment;
import com.pribelio.app.ui.fragment.VideoPickerFragment;
import com.pribelio.app.ui.transition_picker.TransitionPickerFragment;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import unnamed.TimelineItem;
import unnamed.TransitionUtil;

/**
 * The editor's bottom panels and dialogs as a finger meets them on a 360 × 640 dp screen: the
 * bars lie over the action row with all their controls on screen, the popups dim the screen and
 * a tap outside them cancels, taps reach the buttons through their labels and icons, the welcome
 * state of an empty project covers the editor, and the import of camera recordings shows its
 * progress. Clip files are empty, so the player goes through its error paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EditorPanelsTest extends TestApp {

    private static final int WIDTH = 360;
    private static final int HEIGHT = 640;

    @Test
    public void clipVolumeBarLiesOverTheActionRowWithItsControlsOnScreen() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 2);
        EditVideoActivity editor = openEditor(project.getId()).get();
        tapClip(editor, 0);
        tapClip(editor, 0);
        Fragment bar = bottomPanel(editor);
        assertTrue(bar instanceof VideoClipVolumeFragment);
        View root = laidOut(editor);

        View actionRow = editor.findViewById(R.id.ll_beautiful_meme_bottom_container);
        assertEquals(top(actionRow), top(bar.getView()));
        assertEquals(HEIGHT, top(bar.getView()) + bar.getView().getHeight());
        for (int id : new int[] {R.id.clip_volume_bar_cancel_button, R.id.buttonSoundOrigValueDown,
                R.id.sbSoundValueOriginal, R.id.buttonSoundOrigValueUp, R.id.clip_volume_bar_done_button}) {
            View control = bar.getView().findViewById(id);
            assertTrue(control.isShown());
            assertTrue(left(control) >= 0 && left(control) + control.getWidth() <= WIDTH);
        }
        assertTrue(bar.getView().findViewById(R.id.sbSoundValueOriginal).getWidth() >= 100);
        assertEquals(editor.getString(R.string.edit_done),
                ((TextView) bar.getView().findViewById(R.id.clip_volume_bar_done_button)).getText().toString());
        assertFalse(bar.getView().findViewById(R.id.clip_volume_bar_done_button).isEnabled());

        // The strip above stays in reach: a tap on the clip there closes its bar.
        assertTrue(top(editor.findViewById(R.id.rlCurrentVideosForEdition)) + 32 < top(bar.getView()));
        SeekBar volume = bar.getView().findViewById(R.id.sbSoundValueOriginal);
        tap(root, bar.getView().findViewById(R.id.buttonSoundOrigValueUp));
        assertEquals(85, volume.getProgress());
        assertTrue(bar.getView().findViewById(R.id.clip_volume_bar_done_button).isEnabled());
    }

    @Test
    public void soundBubbleHangsOverThePlayerAndATapOnItOpensTheSoundBar() throws Exception {
        VideoProject project = projectWithTrack();
        EditVideoActivity editor = openEditor(project.getId()).get();
        waitWithClock(() -> audioBubble(editor) != null);
        // The clips' files are empty, so no frames are stored to place the bubble by: it is put
        // half way into the first frame.
        audioBubble(editor).setHeight(0.5f);
        View timeline = editor.findViewById(R.id.vtv_video_timeline);
        View root = laidOut(editor);
        // Drawing the timeline places its bubbles.
        timeline.draw(new Canvas(Bitmap.createBitmap(WIDTH, timeline.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(audioBubble(editor).hasPosition());

        // The bubble's lower part lies over the player, under the band of the frames.
        View player = editor.findViewById(R.id.vpvVideoPlayer);
        int y = top(player) + 20;
        assertTrue(y < top(timeline) + timeline.getHeight());
        tapAt(root, left(timeline) + (int) audioBubble(editor).getX() + 20, y);

        waitWithClock(() -> bottomPanel(editor) instanceof SoundBarFragment);
        assertEquals("Beat", ((TextView) editor.findViewById(R.id.tvTitleBar)).getText().toString());
    }

    @Test
    public void soundBarDoneTakesTheTapThroughItsLabel() throws Exception {
        VideoProject project = projectWithTrack();
        EditVideoActivity editor = openEditor(project.getId()).get();
        waitWithClock(() -> audioBubble(editor) != null);
        editor.selectBubble(audioBubble(editor));
        waitWithClock(() -> bottomPanel(editor) instanceof SoundBarFragment);
        View bar = bottomPanel(editor).getView();
        View root = laidOut(editor);

        assertEquals(HEIGHT, top(bar) + bar.getHeight());
        View done = bar.findViewById(R.id.sound_bar_done_button);
        assertTrue(done.getWidth() >= 40 && done.getHeight() >= 40);
        SeekBar volume = bar.findViewById(R.id.sbSoundBarVolume);
        drag(volume, 0.75f, 0.3f);
        int dragged = volume.getProgress();
        assertTrue(dragged > 10 && dragged < 65);

        tap(root, done);

        waitWithClock(() -> volumeOf(project) == dragged);
    }

    @Test
    public void videoPickerDimsTheScreenAndATapOutsideCancels() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 1);
        EditVideoActivity editor = openEditor(project.getId()).get();

        editor.findViewById(R.id.ivActionAddClip).performClick();
        idle();
        Fragment picker = bottomPanel(editor);
        assertTrue(picker instanceof VideoPickerFragment);
        View dim = picker.getView().findViewById(R.id.vBackgroundArea);
        waitWithClock(dim::isShown);
        View root = laidOut(editor);

        assertEquals(0, top(dim));
        assertEquals(HEIGHT, dim.getHeight());
        View panel = picker.getView().findViewById(R.id.video_picker_layout);
        assertEquals(HEIGHT, top(panel) + panel.getHeight());
        assertEquals(editor.getString(R.string.edit_import_clips),
                ((TextView) panel.findViewById(R.id.ivVideoAlbum)).getText().toString());
        assertEquals(editor.getString(R.string.edit_record_video),
                ((TextView) panel.findViewById(R.id.ivVideoRecord)).getText().toString());

        // A tap on the panel between its buttons stays in the panel.
        tapAt(root, WIDTH / 2, top(panel) + 2);
        assertTrue(picker.isAdded());

        tapAt(root, WIDTH / 2, HEIGHT / 3);
        waitWithClock(() -> bottomPanel(editor) == null);
    }

    @Test
    public void transitionTileTakesATapOnItsIcon() throws Exception {
        VideoProject project = saveProjectWithClips("Two clips", 2);
        EditVideoActivity editor = openEditor(project.getId()).get();
        tapClip(editor, 0);
        editor.openTransitionPicker();
        idle();
        TransitionPickerFragment picker = (TransitionPickerFragment) bottomPanel(editor);
        assertNotNull(picker);
        waitWithClock(() -> picker.getView().findViewById(R.id.vBackgroundArea).isShown());
        View root = laidOut(editor);
        RecyclerView tiles = picker.getView().findViewById(R.id.transition_picker_recycler_view);
        View tile = tiles.findViewHolderForAdapterPosition(TransitionUtil.Type.FADE_BLACK.ordinal()).itemView;
        assertEquals(editor.getString(R.string.transition_fade_black),
                ((TextView) tile.findViewById(R.id.transition_picker_item_text_view)).getText().toString());

        tap(root, tile.findViewById(R.id.transition_picker_item_image_view));

        waitWithClock(() -> clips(project).size() == 3);
        VideoClip transition = clips(project).get(1);
        assertTrue(transition.isTransition());
        assertEquals(TransitionUtil.Type.FADE_BLACK, TransitionUtil.Type.fromClip(transition));
    }

    @Test
    public void welcomeOfAnEmptyProjectCoversTheEditor() throws Exception {
        VideoProject project = saveProject("Empty");
        EditVideoActivity editor = openEditor(project.getId()).get();
        View root = laidOut(editor);

        View welcome = editor.findViewById(R.id.ll_welcome);
        assertTrue(welcome.isShown());
        assertEquals(HEIGHT, top(welcome) + welcome.getHeight());
        assertEquals(editor.getString(R.string.edit_import_clips),
                ((TextView) editor.findViewById(R.id.ivAddClip)).getText().toString());
        assertTrue(editor.findViewById(R.id.ivActionRecordNew).isShown());

        tap(root, editor.findViewById(R.id.ivActionAddClip));
        assertNull(bottomPanel(editor));
    }

    @Test
    public void importOfCameraRecordingsShowsItsProgress() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 1);
        EditVideoActivity editor = openEditor(project.getId()).get();
        Recordings recordings = new Recordings();
        Recordings.Recording recording = new Recordings.Recording();
        recording.mode = RecordMode.VIDEO;
        recording.addFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec1.mp4").getAbsolutePath());
        recording.addFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec2.mp4").getAbsolutePath());
        recordings.add(recording);
        Intent result = new Intent().putExtra("recordings", recordings.toJson());

        editor.onActivityResult(2, Activity.RESULT_OK, result);

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TextView message = progress.findViewById(R.id.tv_message);
        assertEquals(editor.getString(R.string.camera_clips_import_message, 0, 2), message.getText().toString());
        // The files are not there: the import ends, its dialog closes.
        waitWithClock(() -> !progress.isShowing());
    }

    // ---- helpers ----

    private static Fragment bottomPanel(EditVideoActivity editor) {
        return editor.getSupportFragmentManager().findFragmentById(R.id.llBottomContainer);
    }

    /** The editor's window laid out at the screen's size; returns its root. */
    private static View laidOut(EditVideoActivity editor) {
        View root = editor.getWindow().getDecorView();
        layout(root, WIDTH, HEIGHT);
        return root;
    }

    private static int top(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }

    private static int left(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[0];
    }

    /** A finger down and up at the middle of the view, sent to the window's root. */
    private static void tap(View root, View target) {
        assertTrue(target.isShown());
        tapAt(root, left(target) + target.getWidth() / 2, top(target) + target.getHeight() / 2);
    }

    private static void tapAt(View root, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    /** A project of one 5 s clip with the track "Beat" from 0.5 s to 2.5 s at volume 75. */
    private static VideoProject projectWithTrack() throws Exception {
        VideoProject project = saveProject("Volume");
        addClip(project, 0, 5000);
        AudioData audio = new AudioData();
        audio.setProject(project);
        audio.setTitle("Beat");
        audio.setFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "beat.m4a").getAbsolutePath());
        audio.setType(AudioData.TYPE_TRACK);
        audio.setStartTime(500);
        audio.setDuration(2000);
        audio.setOffsetEnd(2000);
        audio.setVolume(75);
        DatabaseHelper.getInstance().audioDao().create(audio);
        project.refresh();
        return project;
    }

    private static TimelineItem audioBubble(EditVideoActivity editor) {
        if (editor.getBubbleManager() == null || editor.getBubbleManager().getItems() == null) {
            return null;
        }
        for (TimelineItem item : editor.getBubbleManager().getItems()) {
            if (item.isAudio()) {
                return item;
            }
        }
        return null;
    }

    private static int volumeOf(VideoProject project) {
        try {
            return DatabaseHelper.getInstance().audioDao().queryForEq("project_id", project.getId()).get(0).getVolume();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<VideoClip> clips(VideoProject project) {
        try {
            return DatabaseHelper.getInstance().videoClipDao().queryBuilder().orderBy("order", true)
                    .where().eq("project_id", project.getId()).query();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

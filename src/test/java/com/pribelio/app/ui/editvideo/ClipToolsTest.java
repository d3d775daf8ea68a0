package com.pribelio.app.ui.editvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.db.TestDatabase;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.delete_clips.DeleteClipsFragment;
import com.pribelio.app.ui.fragment.VideoClipVolumeFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ToolbarButton;

/**
 * The clip tools of the editor (rotate, flip, copy, delete, reorder, undo, volume) on a project of
 * video clips whose files are empty: the player fails through its error paths, the edits are
 * checked in the stored rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipToolsTest {

    @After
    public void closeDatabase() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void rotateTurnsSelectedClipBack90Degrees() throws Exception {
        VideoProject project = saveProject(2);
        EditVideoActivity activity = start(project);
        String first = stored(project).get(0)[0];

        tapClip(activity, 0);
        tapTool(activity, R.drawable.toolbar_rotate_btn);

        waitUntil(() -> "270".equals(stored(project).get(0)[2]));
        assertEquals(first, stored(project).get(0)[0]);
        assertEquals("0", stored(project).get(1)[2]);
    }

    @Test
    public void flipWithoutProShowsPromptAndLeavesClip() throws Exception {
        VideoProject project = saveProject(1);
        EditVideoActivity activity = start(project);

        tapClip(activity, 0);
        tapTool(activity, R.drawable.toolbar_flip_btn);

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof AlertDialog && prompt.isShowing());
        TextView message = prompt.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.pro_prompt_message), message.getText().toString());
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Thread.sleep(200);
        idle();
        assertEquals("0", stored(project).get(0)[3]);
    }

    @Test
    public void copyInsertsCopyRightAfterSelectedClip() throws Exception {
        VideoProject project = saveProject(2);
        EditVideoActivity activity = start(project);
        List<String[]> before = stored(project);

        tapClip(activity, 0);
        tapTool(activity, R.drawable.toolbar_copy_btn);

        waitUntil(() -> stored(project).size() == 3);
        List<String[]> after = stored(project);
        assertEquals(before.get(0)[0], after.get(0)[0]);
        assertFalse(before.get(0)[0].equals(after.get(1)[0]));
        assertEquals(before.get(0)[5], after.get(1)[5]);
        assertEquals(before.get(1)[0], after.get(2)[0]);
        assertEquals("1", after.get(1)[1]);
        assertEquals("2", after.get(2)[1]);
        String entry = " COPY[" + before.get(0)[0] + "]>" + after.get(1)[0];
        waitUntil(() -> DatabaseHelper.getInstance().projectInfoDao().findByProject(project).getLogData().contains(entry));
    }

    @Test
    public void deleteFromVolumeBarAsksAndRemovesSelectedClip() throws Exception {
        VideoProject project = saveProject(2);
        EditVideoActivity activity = start(project);
        String second = stored(project).get(1)[0];

        tapClip(activity, 0);
        tapClip(activity, 0);
        activity.findViewById(R.id.ivActionDeleteArea).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> stored(project).size() == 1);
        assertEquals(second, stored(project).get(0)[0]);
        assertEquals("0", stored(project).get(0)[1]);
    }

    @Test
    public void deleteClipsPageRemovesTheMarkedClips() throws Exception {
        VideoProject project = saveProject(3);
        EditVideoActivity activity = start(project);
        String kept = stored(project).get(1)[0];

        activity.findViewById(R.id.ivActionDeleteArea).performClick();
        idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.edit_video_subpage_container);
        assertTrue(page instanceof DeleteClipsFragment);
        RecyclerView list = page.getView().findViewById(R.id.delete_clips_recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_clip_item_image_view).performClick();
        list.scrollToPosition(2);
        idle();
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.delete_clip_item_image_view).performClick();
        idle();
        page.getView().findViewById(R.id.edit_subscreen_done_button).performClick();

        waitUntil(() -> stored(project).size() == 1);
        assertEquals(kept, stored(project).get(0)[0]);
        assertEquals("0", stored(project).get(0)[1]);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.edit_video_subpage_container) == null);
    }

    @Test
    public void draggingSelectedClipRewritesClipOrder() throws Exception {
        VideoProject project = saveProject(3);
        EditVideoActivity activity = start(project);
        List<String[]> before = stored(project);

        tapClip(activity, 0);
        VideoClipsAdapter strip = (VideoClipsAdapter) clipStrip(activity).getAdapter();
        // What ClipsTouchCallback reports while the selected clip is dragged one place right and
        // dropped (each strip item fills the strip's width here, so a touch drag cannot reach the
        // next one).
        strip.onItemMove(0, 1);
        strip.onItemMoveFinished(0, 1);

        waitUntil(() -> before.get(1)[0].equals(stored(project).get(0)[0]));
        List<String[]> after = stored(project);
        assertEquals(before.get(0)[0], after.get(1)[0]);
        assertEquals(before.get(2)[0], after.get(2)[0]);
    }

    @Test
    public void undoRestoresProjectAsStoredBeforeCopy() throws Exception {
        VideoProject project = saveProject(2);
        EditVideoActivity activity = start(project);
        List<String[]> before = stored(project);
        View undo = activity.findViewById(R.id.ivUndo);
        assertFalse(undo.isEnabled());
        tapClip(activity, 0);
        tapTool(activity, R.drawable.toolbar_copy_btn);
        waitUntil(() -> stored(project).size() == 3);

        // The copy's observer turns undo on once the copy is stored.
        waitUntil(undo::isEnabled);
        undo.performClick();

        waitUntil(() -> stored(project).size() == 2);
        List<String[]> after = stored(project);
        assertEquals(before.get(0)[0], after.get(0)[0]);
        assertEquals(before.get(1)[0], after.get(1)[0]);
        assertEquals("1", after.get(1)[1]);
        waitUntil(() -> DatabaseHelper.getInstance().projectInfoDao().findByProject(project).getLogData().contains(" UNDO"));
        waitUntil(() -> activity.editPresenter.getProject().getClipList().size() == 2);
    }

    @Test
    public void volumeBarDoneStoresClipVolume() throws Exception {
        VideoProject project = saveProject(1);
        EditVideoActivity activity = start(project);

        tapClip(activity, 0);
        tapClip(activity, 0);
        Fragment bar = activity.getSupportFragmentManager().findFragmentById(R.id.llBottomContainer);
        assertTrue(bar instanceof VideoClipVolumeFragment);
        SeekBar seekBar = bar.getView().findViewById(R.id.sbSoundValueOriginal);
        assertEquals(75, seekBar.getProgress());
        drag(seekBar, 0.3f);
        int dragged = seekBar.getProgress();
        assertTrue(dragged > 10 && dragged < 65);
        bar.getView().findViewById(R.id.buttonSoundOrigValueDown).performClick();
        idle();
        assertEquals(dragged - 10, seekBar.getProgress());
        assertEquals("75", stored(project).get(0)[4]);
        bar.getView().findViewById(R.id.clip_volume_bar_done_button).performClick();
        idle();

        waitUntil(() -> String.valueOf(dragged - 10).equals(stored(project).get(0)[4]));
        assertFalse(bar.isAdded());
    }

    private static EditVideoActivity start(VideoProject project) {
        Intent intent = EditVideoActivity.createIntent(RuntimeEnvironment.getApplication(), project.getId(), true);
        EditVideoActivity activity = Robolectric.buildActivity(EditVideoActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView clipStrip(EditVideoActivity activity) {
        return activity.findViewById(R.id.rlCurrentVideosForEdition);
    }

    /** Taps the clip's thumbnail in the strip under the player. */
    private static void tapClip(EditVideoActivity activity, int position) {
        RecyclerView strip = clipStrip(activity);
        strip.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.edit_clip_item_image_view).performClick();
        idle();
    }

    /**
     * Makes the call a tap on the toolbar button with the icon makes (the toolbar pages through
     * blocks of buttons by swiping, which a test cannot settle).
     */
    private static void tapTool(EditVideoActivity activity, int iconRes) throws Exception {
        Field field = EditVideoPresenter.class.getDeclaredField("toolbarItems");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<ToolbarButton> items = (List<ToolbarButton>) field.get(activity.editPresenter);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getIconRes() == iconRes) {
                activity.editPresenter.onToolbarItemClick(i, false);
                idle();
                return;
            }
        }
        throw new AssertionError("no toolbar button " + iconRes);
    }

    private static void drag(SeekBar seekBar, float fraction) {
        float y = seekBar.getHeight() / 2f;
        float from = seekBar.getWidth() * 0.75f;
        float to = seekBar.getWidth() * fraction;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, to, y, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The stored clip rows of the project in clip order: id, order, rotate_angle, flipped,
     * volume, file (read past the DAO's object cache).
     */
    private static List<String[]> stored(VideoProject project) {
        try {
            return new ArrayList<>(DatabaseHelper.getInstance().videoClipDao().queryRaw(
                    "SELECT id, `order`, rotate_angle, flipped, volume, file FROM video_clips"
                            + " WHERE project_id = ? ORDER BY `order`",
                    String.valueOf(project.getId())).getResults());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static VideoProject saveProject(int clipCount) throws Exception {
        VideoProject project = new VideoProject();
        project.setTitle("Clips");
        project.setDate(new Date(1000L));
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).videoProjectDao().getDao().create(project);
        for (int i = 0; i < clipCount; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip" + i + ".mp4");
            assertTrue(file.createNewFile() || file.exists());
            VideoClip clip = new VideoClip();
            clip.setProject(project);
            clip.setType(1);
            clip.setDuration(3000);
            clip.setFile(file.getAbsolutePath());
            clip.setOrder(i);
            DatabaseHelper.getInstance().videoClipDao().create(clip);
        }
        project.refresh();
        return project;
    }
}

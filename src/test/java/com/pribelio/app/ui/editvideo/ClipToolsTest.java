/*
 * Runs the editor's clip tools under Robolectric on saved projects of one to three clips, then
 * reads the clip rows back from the database to see what each tool stored. Each test saves a
 * project, launches EditVideoActivity for its id and selects a clip with tapClip. It then acts
 * through a toolbar icon, a view click, a dialog button or the strip adapter. Finally it polls
 * with waitUntil until the rows reach the expected state before asserting, because the stored
 * result does not have to be there when the tap returns.
 */
package com.pribelio.app.ui.editvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.TestApp;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.delete_clips.DeleteClipsFragment;
import com.pribelio.app.ui.fragment.VideoClipVolumeFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The clip tools of the editor (rotate, flip, copy, delete, reorder, undo, volume) on a project of
 * video clips whose files are empty: the player fails through its error paths, the edits are
 * checked in the stored rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipToolsTest extends TestApp {

    @Test
    public void rotateTurnsSelectedClipBack90Degrees() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 2);
        EditVideoActivity activity = launchEditor(project.getId()).get();
        // The id is taken before the tap so the test can show that rotating updates this row
        // rather than replacing it.
        String first = stored(project).get(0)[0];

        tapClip(activity, 0);
        tapTool(activity, R.drawable.toolbar_rotate_btn);

        // Column 2 is rotate_angle: a clip at 0 turned back 90 degrees is stored as 270, not as
        // -90.
        waitUntil(() -> "270".equals(stored(project).get(0)[2]));
        assertEquals(first, stored(project).get(0)[0]);
        // The unselected clip keeps angle 0, so only the selected clip turns.
        assertEquals("0", stored(project).get(1)[2]);
    }

    @Test
    public void flipWithoutProShowsPromptAndLeavesClip() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 1);
        EditVideoActivity activity = launchEditor(project.getId()).get();

        tapClip(activity, 0);
        tapTool(activity, R.drawable.toolbar_flip_btn);

        declineProPrompt(activity);
        // The pause and idle give any write that the flip might still start time to land, so the
        // check below can tell that nothing was stored.
        Thread.sleep(200);
        idle();
        // Column 3 is flipped, still 0 after the prompt was declined.
        assertEquals("0", stored(project).get(0)[3]);
    }

    @Test
    public void copyInsertsCopyRightAfterSelectedClip() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 2);
        EditVideoActivity activity = launchEditor(project.getId()).get();
        List<String[]> before = stored(project);

        tapClip(activity, 0);
        tapTool(activity, R.drawable.toolbar_copy_btn);

        // Polls for the third row; the copy is placed once its row exists.
        waitUntil(() -> stored(project).size() == 3);
        List<String[]> after = stored(project);
        assertEquals(before.get(0)[0], after.get(0)[0]);
        // The copy gets a new id but the same file (column 5), so both rows point at one file.
        assertFalse(before.get(0)[0].equals(after.get(1)[0]));
        assertEquals(before.get(0)[5], after.get(1)[5]);
        assertEquals(before.get(1)[0], after.get(2)[0]);
        // The order column is renumbered: the copy takes order 1 and the former second clip moves
        // to 2.
        assertEquals("1", after.get(1)[1]);
        assertEquals("2", after.get(2)[1]);
        // For a source id of 5 and a copy id of 7, this entry reads " COPY[5]>7".
        String entry = " COPY[" + before.get(0)[0] + "]>" + after.get(1)[0];
        waitUntil(() -> DatabaseHelper.getInstance().projectInfoDao().findByProject(project).getLogData().contains(entry));
    }

    @Test
    public void deleteFromVolumeBarAsksAndRemovesSelectedClip() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 2);
        EditVideoActivity activity = launchEditor(project.getId()).get();
        String second = stored(project).get(1)[0];

        // The first tap selects clip 0 and the second, on the already selected clip, opens its
        // volume bar; with that bar up the delete area asks before deleting.
        tapClip(activity, 0);
        tapClip(activity, 0);
        activity.findViewById(R.id.ivActionDeleteArea).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> stored(project).size() == 1);
        assertEquals(second, stored(project).get(0)[0]);
        // The clip that is left is renumbered to order 0.
        assertEquals("0", stored(project).get(0)[1]);
    }

    @Test
    public void deleteClipsPageRemovesTheMarkedClips() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 3);
        EditVideoActivity activity = launchEditor(project.getId()).get();
        String kept = stored(project).get(1)[0];

        // With no clip selected, the same delete area opens the multi-clip delete page instead of
        // a confirm dialog.
        activity.findViewById(R.id.ivActionDeleteArea).performClick();
        idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.edit_video_subpage_container);
        assertTrue(page instanceof DeleteClipsFragment);
        RecyclerView list = page.getView().findViewById(R.id.delete_clips_recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_clip_item_image_view).performClick();
        // Scrolls first so that position 2 is laid out and has a view holder to click.
        list.scrollToPosition(2);
        idle();
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.delete_clip_item_image_view).performClick();
        idle();
        page.getView().findViewById(R.id.edit_subscreen_done_button).performClick();

        // Clips 0 and 2 were marked, so only the middle clip remains, now at order 0.
        waitUntil(() -> stored(project).size() == 1);
        assertEquals(kept, stored(project).get(0)[0]);
        assertEquals("0", stored(project).get(0)[1]);
        // Done also closes the delete page once the removal is stored.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.edit_video_subpage_container) == null);
    }

    @Test
    public void draggingSelectedClipRewritesClipOrder() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 3);
        EditVideoActivity activity = launchEditor(project.getId()).get();
        List<String[]> before = stored(project);

        tapClip(activity, 0);
        VideoClipsAdapter strip = (VideoClipsAdapter) clipStrip(activity).getAdapter();
        // What ClipsTouchCallback reports while the selected clip is dragged one place right and
        // dropped (each strip item fills the strip's width here, so a touch drag cannot reach the
        // next one).
        strip.onItemMove(0, 1);
        strip.onItemMoveFinished(0, 1);

        // The old second clip now comes first and the dragged clip second; the third keeps its
        // place.
        waitUntil(() -> before.get(1)[0].equals(stored(project).get(0)[0]));
        List<String[]> after = stored(project);
        assertEquals(before.get(0)[0], after.get(1)[0]);
        assertEquals(before.get(2)[0], after.get(2)[0]);
    }

    @Test
    public void undoRestoresProjectAsStoredBeforeCopy() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 2);
        EditVideoActivity activity = launchEditor(project.getId()).get();
        List<String[]> before = stored(project);
        View undo = activity.findViewById(R.id.ivUndo);
        // Undo starts disabled because a freshly opened project has nothing to undo.
        assertFalse(undo.isEnabled());
        tapClip(activity, 0);
        tapTool(activity, R.drawable.toolbar_copy_btn);
        waitUntil(() -> stored(project).size() == 3);

        // The copy's observer turns undo on once the copy is stored.
        waitUntil(undo::isEnabled);
        undo.performClick();

        // Undo goes back to the rows stored before the copy, with the original ids and orders
        // rather than new rows.
        waitUntil(() -> stored(project).size() == 2);
        List<String[]> after = stored(project);
        assertEquals(before.get(0)[0], after.get(0)[0]);
        assertEquals(before.get(1)[0], after.get(1)[0]);
        assertEquals("1", after.get(1)[1]);
        waitUntil(() -> DatabaseHelper.getInstance().projectInfoDao().findByProject(project).getLogData().contains(" UNDO"));
        // The presenter's in-memory project must shrink as well, not only the stored rows.
        waitUntil(() -> activity.editPresenter.getProject().getClipList().size() == 2);
    }

    @Test
    public void volumeBarDoneStoresClipVolume() throws Exception {
        VideoProject project = saveProjectWithClips("Clips", 1);
        EditVideoActivity activity = launchEditor(project.getId()).get();

        tapClip(activity, 0);
        tapClip(activity, 0);
        Fragment bar = activity.getSupportFragmentManager().findFragmentById(R.id.llBottomContainer);
        assertTrue(bar instanceof VideoClipVolumeFragment);
        SeekBar seekBar = bar.getView().findViewById(R.id.sbSoundValueOriginal);
        // The bar opens at the stored volume, which is 75 in column 4.
        assertEquals(75, seekBar.getProgress());
        drag(seekBar, 0.75f, 0.3f);
        int dragged = seekBar.getProgress();
        // Dragging from 75% to 30% of the bar's width lands somewhere near 30; the wide range
        // allows for the bar's padding.
        assertTrue(dragged > 10 && dragged < 65);
        bar.getView().findViewById(R.id.buttonSoundOrigValueDown).performClick();
        idle();
        // The down button lowers the value by 10, so a drag that ended at 30 shows 20.
        assertEquals(dragged - 10, seekBar.getProgress());
        // Until Done is pressed, the bar changes only what is shown and nothing is stored.
        assertEquals("75", stored(project).get(0)[4]);
        bar.getView().findViewById(R.id.clip_volume_bar_done_button).performClick();
        idle();

        // Done stores the lowered value, for example "20", and removes the bar.
        waitUntil(() -> String.valueOf(dragged - 10).equals(stored(project).get(0)[4]));
        assertFalse(bar.isAdded());
    }

    private static RecyclerView clipStrip(EditVideoActivity activity) {
        // The clip strip, whose adapter the drag test calls directly.
        return activity.findViewById(R.id.rlCurrentVideosForEdition);
    }

    /**
     * The stored clip rows of the project in clip order: id, order, rotate_angle, flipped,
     * volume, file (read past the DAO's object cache).
     */
    private static List<String[]> stored(VideoProject project) {
        // The column order fixes the indices the tests use: 0 id, 1 order, 2 rotate_angle, 3
        // flipped, 4 volume, 5 file.
        return clipRows(project, "id, `order`, rotate_angle, flipped, volume, file");
    }
}

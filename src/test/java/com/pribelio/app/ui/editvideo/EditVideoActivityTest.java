/*
 * Launches EditVideoActivity under Robolectric for a saved project, for no project id, and for a
 * project with one 3000 ms clip, then checks what the screen sets up from each. The tests check
 * the active project, the player, the clip picker and text subpages and the full-screen position
 * bar.
 */
package com.pribelio.app.ui.editvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.TestApp;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.addtext.AddTextFragment;
import com.pribelio.app.ui.fragment.VideoPickerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.TimeFormatter;

/**
 * The clip's file is empty, so MediaPlayer and the frame extractor fail through their error paths;
 * the screen still comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class EditVideoActivityTest extends TestApp {

    @Test
    public void opensTheLauncherProjectAsActiveProject() throws Exception {
        VideoProject project = saveProject("Trip");

        EditVideoActivity activity = launchEditor(project.getId()).get();

        assertFalse(activity.isFinishing());
        // The launched project becomes the app-wide active project and also the presenter's
        // project.
        assertEquals(project.getId(), VideoProjectScope.getInstance().getActiveProject(activity).getId());
        assertEquals(project.getId(), activity.editPresenter.getProject().getId());
    }

    @Test
    public void withoutProjectIdCreatesOne() throws Exception {
        // An id of 0 names no project, so the editor creates one and makes it active.
        EditVideoActivity activity = launchEditor(0).get();

        VideoProject created = VideoProjectScope.getInstance().getActiveProject(activity);
        assertNotNull(created);
        assertFalse(activity.isFinishing());
        // A just-created project has nothing to go back to.
        assertFalse(activity.editPresenter.canGoBack());
    }

    @Test
    public void projectWithClipBuildsPlayerAndOpensPanelAndTextEditor() throws Exception {
        VideoProject project = saveProject("Clip");
        addClip(project, 0, 3000);

        EditVideoActivity activity = launchEditor(project.getId()).get();

        assertNotNull(activity.getVideoPlayer());
        // Add clip opens the picker in the bottom container, and back closes it before the text
        // tool is tried.
        activity.findViewById(R.id.ivActionAddClip).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.llBottomContainer) instanceof VideoPickerFragment);
        activity.onBackPressed();
        idle();

        activity.onAddTextClicked();
        // The text subpage appears only after delayed work, so the loop idles twenty times with 50
        // ms sleeps, about one second in all.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.edit_video_subpage_container) instanceof AddTextFragment);
        activity.onBackPressed();
        idle();
        // Back removes the text subpage, leaving the subpage container empty.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.edit_video_subpage_container));
    }

    /** Full screen, before any theme was chosen, shows the paused player's position bar at its start. */
    @Test
    public void fullScreenShowsPositionBarWithTimes() throws Exception {
        VideoProject project = saveProject("Full");
        addClip(project, 0, 3000);
        EditVideoActivity activity = launchEditor(project.getId()).get();

        activity.findViewById(R.id.ivActionFullscreen).performClick();
        idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.llBarFullLayout).getVisibility());
        // The player is paused at its start, so the bar sits at 0 and the right-hand time shows
        // the full 3000 ms.
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.timelineSeekBar)).getProgress());
        assertEquals(TimeFormatter.formatTime(3000), ((TextView) activity.findViewById(R.id.tvTimeRight)).getText().toString());
    }
}

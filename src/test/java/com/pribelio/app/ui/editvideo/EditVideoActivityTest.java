package com.pribelio.app.ui.editvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.db.TestDatabase;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.addtext.AddTextFragment;
import com.pribelio.app.ui.fragment.VideoPickerFragment;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The clip's file is empty, so MediaPlayer and the frame extractor fail through their error paths;
 * the screen still comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class EditVideoActivityTest {

    @After
    public void closeDatabase() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void opensTheLauncherProjectAsActiveProject() throws Exception {
        VideoProject project = saveProject("Trip");

        EditVideoActivity activity = start(project.getId());

        assertFalse(activity.isFinishing());
        assertEquals(project.getId(), VideoProjectScope.getInstance().getActiveProject(activity).getId());
        assertEquals(project.getId(), activity.editPresenter.getProject().getId());
    }

    @Test
    public void withoutProjectIdCreatesOne() throws Exception {
        EditVideoActivity activity = start(0);

        VideoProject created = VideoProjectScope.getInstance().getActiveProject(activity);
        assertNotNull(created);
        assertFalse(activity.isFinishing());
        assertFalse(activity.editPresenter.canGoBack());
    }

    @Test
    public void projectWithClipBuildsPlayerAndOpensPanelAndTextEditor() throws Exception {
        VideoProject project = saveProject("Clip");
        addClip(project);

        EditVideoActivity activity = start(project.getId());

        assertNotNull(activity.getVideoPlayer());
        activity.findViewById(R.id.ivActionAddClip).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.llBottomContainer) instanceof VideoPickerFragment);
        activity.onBackPressed();
        idle();

        activity.onAddTextClicked();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.edit_video_subpage_container) instanceof AddTextFragment);
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.edit_video_subpage_container));
    }

    private static EditVideoActivity start(int projectId) {
        Intent intent = EditVideoActivity.createIntent(RuntimeEnvironment.getApplication(), projectId, true);
        ActivityController<EditVideoActivity> controller = Robolectric.buildActivity(EditVideoActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static VideoProject saveProject(String title) throws Exception {
        VideoProject project = new VideoProject();
        project.setTitle(title);
        project.setDate(new Date(1000L));
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).videoProjectDao().getDao().create(project);
        return project;
    }

    private static void addClip(VideoProject project) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        assertTrue(file.createNewFile() || file.exists());
        VideoClip clip = new VideoClip();
        clip.setProject(project);
        clip.setType(1);
        clip.setDuration(3000);
        clip.setFile(file.getAbsolutePath());
        clip.setOrder(0);
        DatabaseHelper.getInstance().videoClipDao().create(clip);
        project.refresh();
    }
}

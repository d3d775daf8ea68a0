/*
 * Drives the projects launcher under Robolectric by storing projects through the database helper,
 * starting the launcher and acting on its list as a user would, mostly through the long-press menu
 * on the first row. The helpers share one path. startLauncher waits until the adapter has items
 * and rows exist. longPressFirstRow holds a touch past the long-press timeout so the menu dialog
 * opens. Each test then picks a menu item by index (0 edit, 2 duplicate, 3 rename, as used here)
 * and waits for the list or the database to show the result.
 */
package com.pribelio.app.ui.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.TestApp;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.SubtitleData;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.models.data.db.VideoProjectInfo;
import com.pribelio.app.ui.editvideo.EditVideoActivity;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.VideoSettings;

/**
 * Extends TestApp, which supplies the project-saving, layout and waiting helpers used below.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectsActivityTest extends TestApp {

    @Test
    public void listsSavedProjectsNewestFirst() throws Exception {
        // The project saved with the larger value (2000) is expected at row 0, so the list orders
        // by that value, highest first.
        saveProject("Older", 1000L);
        saveProject("Newer", 2000L);

        ProjectsRecyclerView list = startLauncher();

        assertEquals(2, list.getAdapter().getItemCount());
        // titleAt lays the list out again before each read, so the row views match the adapter.
        assertEquals("Newer", titleAt(list, 0));
        assertEquals("Older", titleAt(list, 1));
    }

    @Test
    public void editFromLongPressOpensEditorOnProject() throws Exception {
        VideoProject project = saveProject("Trip", 1000L);
        ProjectsRecyclerView list = startLauncher();

        longPressFirstRow(list);
        // Menu item 0 is the edit action; the started editor is read from the application's
        // shadow, since no activity reference exists for it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), started.getComponent().getClassName());
        // The -1 default is returned when the extra is absent, so a missing extra fails the
        // comparison.
        assertEquals(project.getId(), started.getIntExtra("video_id", -1));
    }

    @Test
    public void duplicateFromLongPressAddsCopyWithLogAndMarker() throws Exception {
        VideoProject source = saveProject("Trip", 1000L);
        // Seeds the source's log and error text so the copy can be checked: the log is carried
        // forward with a marker and the error text is copied unchanged.
        DatabaseHelper.getInstance().projectInfoDao().recordChange(source, " IMPORT[1]");
        DatabaseHelper.getInstance().projectInfoDao().logError(source, " (error)FLIP[3]");
        ProjectsRecyclerView list = startLauncher();

        longPressFirstRow(list);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The copy appears later than the click, so the test polls until the adapter shows two
        // rows.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);

        List<VideoProject> projects = DatabaseHelper.getInstance().videoProjectDao().getDao().queryForAll();
        // Index 1 assumes queryForAll returns rows in insertion order, which puts the copy after
        // the source.
        VideoProject copy = projects.get(1);
        assertEquals("Trip -copy", copy.getTitle());
        VideoProjectInfo info = DatabaseHelper.getInstance().projectInfoDao().findByProject(copy);
        // The copy's log is the source's log plus a DUPLICATE marker holding the copy's own id; a
        // copy with id 2 gives " IMPORT[1] DUPLICATE[2]".
        assertEquals(" IMPORT[1] DUPLICATE[" + copy.getId() + "]", info.getLogData());
        // The error text carries no marker.
        assertEquals(" (error)FLIP[3]", info.getErrorData());
    }

    @Test
    public void duplicateWithThemeKeepsSoundAndTextStarts() throws Exception {
        VideoProject source = saveProject("Trip", 1000L);
        addSound(source, "Song", new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.m4a"), AudioData.TYPE_MUSIC, 100);
        SubtitleData text = new SubtitleData();
        text.setProject(source);
        text.setText("Hello");
        text.setStartTime(1200);
        text.setDuration(2000);
        DatabaseHelper.getInstance().textDao().create(text);
        // The theme is set globally, so the finally block restores NONE to keep it from leaking
        // into later tests.
        VideoSettings.setCurrent(VideoSettings.CLUBBY);
        try {
            ProjectsRecyclerView list = startLauncher();

            longPressFirstRow(list);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            waitUntil(() -> list.getAdapter().getItemCount() == 2);

            VideoProject copy = DatabaseHelper.getInstance().videoProjectDao().getDao().queryForAll().get(1);
            // The sound saved with a start of 100 comes back at 500 in the themed copy, while the
            // text keeps its 1200 start.
            assertEquals(500, audios(copy).get(0).getPureStartTime());
            assertEquals(text.getStartTime(),
                    DatabaseHelper.getInstance().textDao().queryForEq("project_id", copy.getId()).get(0).getStartTime());
        } finally {
            VideoSettings.setCurrent(VideoSettings.NONE);
        }
    }

    @Test
    public void failedDuplicateClosesProgressAndWritesNoMarker() throws Exception {
        saveProject("Trip", 1000L);
        ProjectsRecyclerView list = startLauncher();
        // The audio table is dropped after the launcher has loaded, so the duplicate fails once it
        // reaches audio rows and takes its error path.
        DatabaseHelper.getInstance().audioDao().executeRaw("DROP TABLE `audio_data`");

        longPressFirstRow(list);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The progress dialog is captured right after the click, while it is still the latest
        // dialog, so that its closing can be awaited.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitUntil(() -> !progress.isShowing());

        // Neither the source nor any partial copy may have an info row, which shows that no log or
        // marker was written.
        for (VideoProject project : DatabaseHelper.getInstance().videoProjectDao().getDao().queryForAll()) {
            assertNull(DatabaseHelper.getInstance().projectInfoDao().findByProject(project));
        }
    }

    @Test
    public void renameSavesTitleAndReloadsList() throws Exception {
        saveProject("Draft", 1000L);
        ProjectsRecyclerView list = startLauncher();

        longPressFirstRow(list);
        // Item 3 opens the rename dialog, whose custom view is the EditText filled below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AlertDialog renameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(renameDialog).getView()).setText("Holiday");
        renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on the reloaded list instead of the database alone, so the adapter refresh is
        // checked as well.
        waitUntil(() -> "Holiday".equals(titleAt(list, 0)));

        assertEquals("Holiday", DatabaseHelper.getInstance().videoProjectDao().getDao().queryForAll().get(0).getTitle());
    }

    /**
     * Runs the full create-start-resume-visible setup, then waits until the adapter has loaded
     * projects and at least one row view exists. Callers save a project first so that this
     * condition can become true.
     */
    private static ProjectsRecyclerView startLauncher() {
        ProjectsActivity activity = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        ProjectsRecyclerView list = activity.findViewById(R.id.rvProjects);
        waitUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    /**
     * The position indexes child views, which matches adapter positions only while the list shows
     * its first rows from the top.
     */
    private static String titleAt(ProjectsRecyclerView list, int position) {
        layout(list, 480, 800);
        return ((TextView) list.getChildAt(position).findViewById(R.id.tvProjectTitle)).getText().toString();
    }

    /**
     * Presses the middle of the first row, advances the main looper 100 ms past the system
     * long-press timeout, and lifts at the same point. Both events share the first timestamp as
     * their down time, so they form one gesture. The method then asserts that the menu dialog is
     * showing.
     */
    private static void longPressFirstRow(ProjectsRecyclerView list) {
        View row = list.getChildAt(0);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}

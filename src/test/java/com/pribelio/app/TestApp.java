package com.pribelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.db.TestDatabase;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.editvideo.EditVideoActivity;
import com.pribelio.app.ui.editvideo.EditVideoPresenter;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.TimelineItem;
import unnamed.ToolbarButton;

/**
 * What the app tests share (they extend it): the reset after each test, the paused main looper and
 * waits for the background threads, the stored projects and clips a test starts from, the screens
 * it starts, and the raw rows it reads.
 */
public abstract class TestApp {

    /** The screens started by {@link #open}, closed before the database so that none of them reads it afterwards. */
    protected final List<ActivityController<?>> started = new ArrayList<>();

    /** Clears what the test leaves in process-wide state, its open screens first. */
    @After
    public void closeDatabase() throws Exception {
        closeScreens();
        TestDatabase.reset();
    }

    /** Closes the screens started by {@link #open}, if any, and lets the main looper idle. */
    protected void closeScreens() {
        if (started.isEmpty()) {
            return;
        }
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // Already paused or destroyed by the test.
            }
        }
        idle();
    }

    // ---- main looper ----

    /** Runs what is due on the paused main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work runs on real threads), for at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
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
     * Runs the main looper with its clock moving 100 ms a step (animations included) until the
     * condition holds, for at most 5 s.
     */
    public static void waitWithClock(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    // ---- stored projects ----

    /** Stores a project without clips, dated at 1000 ms. */
    public static VideoProject saveProject(String title) throws Exception {
        return saveProject(title, 1000L);
    }

    public static VideoProject saveProject(String title, long time) throws Exception {
        VideoProject project = new VideoProject();
        project.setTitle(title);
        project.setDate(new Date(time));
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).videoProjectDao().getDao().create(project);
        return project;
    }

    /** Stores a project with the number of 3000 ms video clips, in order. */
    public static VideoProject saveProjectWithClips(String title, int clipCount) throws Exception {
        VideoProject project = saveProject(title);
        for (int i = 0; i < clipCount; i++) {
            addClip(project, i, 3000);
        }
        return project;
    }

    /** Stores a video clip at the order whose file, clip&lt;order&gt;.mp4, is empty. */
    public static void addClip(VideoProject project, int order, int duration) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip" + order + ".mp4");
        assertTrue(file.createNewFile() || file.exists());
        VideoClip clip = new VideoClip();
        clip.setProject(project);
        clip.setType(1);
        clip.setDuration(duration);
        clip.setFile(file.getAbsolutePath());
        clip.setOrder(order);
        DatabaseHelper.getInstance().videoClipDao().create(clip);
        project.refresh();
    }

    /** Stores a sound of the file and type, on the timeline at 500 ms for 2000 ms, at the volume. */
    public static void addSound(VideoProject project, String title, File file, int type, int volume) throws Exception {
        AudioData audio = new AudioData();
        audio.setProject(project);
        audio.setTitle(title);
        audio.setFile(file.getAbsolutePath());
        audio.setType(type);
        audio.setStartTime(500);
        audio.setDuration(2000);
        audio.setOffsetEnd(2000);
        audio.setVolume(volume);
        DatabaseHelper.getInstance().audioDao().create(audio);
        project.refresh();
    }

    /**
     * The stored clip rows of the project in clip order with the columns asked for (read past the
     * DAO's object cache).
     */
    public static List<String[]> clipRows(VideoProject project, String columns) {
        try {
            return new ArrayList<>(DatabaseHelper.getInstance().videoClipDao().queryRaw(
                    "SELECT " + columns + " FROM video_clips WHERE project_id = ? ORDER BY `order`",
                    String.valueOf(project.getId())).getResults());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The stored sounds of the project. */
    public static List<AudioData> audios(VideoProject project) {
        try {
            return DatabaseHelper.getInstance().audioDao().queryForEq("project_id", project.getId());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---- screens ----

    /** Starts the screen (create, start, resume) and lets the main looper idle. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** Starts the editor on the project as the launcher starts it (0: a new project). */
    public static ActivityController<EditVideoActivity> launchEditor(int projectId) {
        return launch(EditVideoActivity.class, EditVideoActivity.createIntent(RuntimeEnvironment.getApplication(), projectId, false));
    }

    /** Like {@link #launch}, keeping the controller in {@link #started} for {@link #closeScreens}. */
    protected <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        idle();
        return controller;
    }

    /** Like {@link #launchEditor}, keeping the controller in {@link #started} for {@link #closeScreens}. */
    protected ActivityController<EditVideoActivity> openEditor(int projectId) {
        return open(EditVideoActivity.class, EditVideoActivity.createIntent(RuntimeEnvironment.getApplication(), projectId, false));
    }

    // ---- editor ----

    /** Taps the clip's thumbnail in the strip under the player. */
    public static void tapClip(EditVideoActivity activity, int position) {
        RecyclerView strip = activity.findViewById(R.id.rlCurrentVideosForEdition);
        strip.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.edit_clip_item_image_view).performClick();
        idle();
    }

    /** The editor's first sound bubble on the timeline, or null before the timeline has one. */
    public static TimelineItem audioBubble(EditVideoActivity editor) {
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

    /**
     * Makes the call a tap on the toolbar button with the icon makes (the toolbar pages through
     * blocks of buttons by swiping, which a test cannot settle). The presenter is the editor's
     * package-private field.
     */
    public static void tapTool(EditVideoActivity activity, int iconRes) throws Exception {
        Field presenterField = EditVideoActivity.class.getDeclaredField("editPresenter");
        presenterField.setAccessible(true);
        EditVideoPresenter presenter = (EditVideoPresenter) presenterField.get(activity);
        Field field = EditVideoPresenter.class.getDeclaredField("toolbarItems");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<ToolbarButton> items = (List<ToolbarButton>) field.get(presenter);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getIconRes() == iconRes) {
                presenter.onToolbarItemClick(i, false);
                idle();
                return;
            }
        }
        throw new AssertionError("no toolbar button " + iconRes);
    }

    /** Checks that the latest dialog is the Pro prompt and declines it; returns the prompt. */
    public static Dialog declineProPrompt(Activity activity) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof AlertDialog && prompt.isShowing());
        TextView message = prompt.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.pro_prompt_message), message.getText().toString());
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return prompt;
    }

    // ---- views ----

    /**
     * Two fingers level across the middle of the view: down the first span apart in pixels, then
     * moving to each span in turn, and up; the clock runs on between the touches.
     */
    public static void pinch(View view, float... spans) {
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        float last = spans[spans.length - 1];
        touch(view, MotionEvent.ACTION_DOWN, 1, spans[0]);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | second, 2, spans[0]);
        for (float span : spans) {
            touch(view, MotionEvent.ACTION_MOVE, 2, span);
        }
        touch(view, MotionEvent.ACTION_POINTER_UP | second, 2, last);
        touch(view, MotionEvent.ACTION_UP, 1, last);
    }

    /** One or two fingers span pixels apart across the middle of the view, well after the last touch. */
    private static void touch(View view, int action, int fingers, float span) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(action == MotionEvent.ACTION_DOWN ? 400 : 150));
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -span : span) / 2;
            coords[i].y = view.getHeight() / 2f;
            coords[i].pressure = coords[i].size = 1f;
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers, properties, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
        idle();
    }

    /** A finger dragging across the view, a seek bar for one, from one fraction of its width to another. */
    public static void drag(View view, float fromFraction, float toFraction) {
        float y = view.getHeight() / 2f;
        float from = view.getWidth() * fromFraction;
        float to = view.getWidth() * toFraction;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, to, y, 0));
        idle();
    }

    /** Measures and lays out the view at the size (a list lays out its rows only so). */
    public static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** The message text of an alert. */
    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // ---- the device ----

    /** The device's media store: rows inserted per table, read back with the asked columns. */
    public static class DeviceMediaStore extends ContentProvider {
        private final Map<String, List<ContentValues>> tables = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<ContentValues> rows = tables.computeIfAbsent(uri.getPath(), k -> new ArrayList<>());
            ContentValues row = new ContentValues(values);
            row.put(MediaStore.MediaColumns._ID, rows.size() + 1);
            rows.add(row);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<ContentValues> rows = tables.get(uri.getPath());
            if (rows != null) {
                for (ContentValues row : rows) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

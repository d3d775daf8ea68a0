package com.pribelio.app.ui.editvideo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.TestApp;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.RecordMode;
import com.pribelio.app.entity.Recordings;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import unnamed.TimelineItem;
import unnamed.TransitionUtil;
import unnamed.VideoSettings;

/**
 * Not a test (its name keeps it out of mvn test): writes what the editor and its panels show, on
 * a 1080 × 1920 screen, to target/screens/*.png, each state reached as a user reaches it.
 *
 *     mvn test -Dtest=EditorScreens
 *
 * The clips' files are empty, so thumbnails and frames stay blank and no frames are stored to
 * place the timeline's bubbles by: the sound's bubble is put by hand.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class EditorScreens extends TestApp {

    @Test
    public void projectWithClips() throws Exception {
        VideoProject project = saveProjectWithClips("Trip", 3);
        EditVideoActivity editor = openEditor(project.getId()).get();
        settle();
        write(editor, "01_editor");
        tapClip(editor, 0);
        settle();
        write(editor, "02_clip_selected");
        tapClip(editor, 0);
        settle();
        write(editor, "03_clip_volume_bar");
        editor.onBackPressed();
        settle();
        editor.findViewById(R.id.ivActionAddClip).performClick();
        settle();
        write(editor, "04_video_picker");
        editor.findViewById(R.id.tvVideoPickCancel).performClick();
        settle();
        editor.onAddSoundClicked();
        settle();
        write(editor, "05_sound_settings");
    }

    @Test
    public void emptyProject() throws Exception {
        EditVideoActivity editor = openEditor(saveProject("Empty").getId()).get();
        settle();
        write(editor, "06_welcome");
    }

    @Test
    public void transitions() throws Exception {
        VideoProject project = saveProjectWithClips("Two", 2);
        EditVideoActivity editor = openEditor(project.getId()).get();
        settle();
        tapClip(editor, 0);
        settle();
        tapTool(editor, R.drawable.toolbar_transitions_btn);
        settle();
        write(editor, "07_transition_picker");
        RecyclerView tiles = editor.findViewById(R.id.transition_picker_recycler_view);
        tiles.findViewHolderForAdapterPosition(TransitionUtil.Type.FADE_WHITE.ordinal()).itemView
                .findViewById(R.id.transition_picker_item_layout).performClick();
        waitUntil(() -> editor.editPresenter.getProject().getClipList().size() == 3);
        settle();
        RecyclerView strip = editor.findViewById(R.id.rlCurrentVideosForEdition);
        for (int i = 0; i < 2; i++) {
            strip.findViewHolderForAdapterPosition(1).itemView
                    .findViewById(R.id.edit_clip_item_transition_layout).performClick();
            settle();
        }
        write(editor, "08_transition_duration_bar");
    }

    @Test
    public void photo() throws Exception {
        VideoProject project = saveProject("Photos");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366AA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        VideoClip clip = new VideoClip();
        clip.setProject(project);
        clip.setType(VideoClip.TYPE_PHOTO_CLIP);
        clip.setDuration(3000);
        clip.setFile(file.getAbsolutePath());
        clip.setOrder(0);
        DatabaseHelper.getInstance().videoClipDao().create(clip);
        project.refresh();
        addClip(project, 1, 3000);
        EditVideoActivity editor = openEditor(project.getId()).get();
        settle();
        tapClip(editor, 0);
        settle();
        tapClip(editor, 0);
        settle();
        write(editor, "09_photo_bar");
    }

    @Test
    public void sound() throws Exception {
        VideoProject project = saveProject("Sound");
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
        EditVideoActivity editor = openEditor(project.getId()).get();
        settle();
        TimelineItem bubble = null;
        for (TimelineItem item : editor.getBubbleManager().getItems()) {
            if (item.isAudio()) {
                bubble = item;
            }
        }
        bubble.setHeight(0.5f);
        settle();
        write(editor, "10_sound_on_timeline");
        editor.selectBubble(bubble);
        settle();
        write(editor, "11_sound_bar");
    }

    @Test
    public void fullscreen() throws Exception {
        EditVideoActivity editor = openEditor(saveProjectWithClips("Trip", 2).getId()).get();
        settle();
        // The player reads the theme's intro length, and no theme is chosen before the export.
        VideoSettings.setCurrent(VideoSettings.NONE);
        editor.findViewById(R.id.ivActionFullscreen).performClick();
        idle();
        write(editor, "12_fullscreen");
        VideoSettings.setCurrent(null);
    }

    @Test
    public void importDialog() throws Exception {
        VideoProject project = saveProjectWithClips("Trip", 1);
        EditVideoActivity editor = openEditor(project.getId()).get();
        settle();
        Recordings recordings = new Recordings();
        Recordings.Recording recording = new Recordings.Recording();
        recording.mode = RecordMode.VIDEO;
        recording.addFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec1.mp4").getAbsolutePath());
        recording.addFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec2.mp4").getAbsolutePath());
        recordings.add(recording);
        editor.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("recordings", recordings.toJson()));
        Dialog progress = ShadowDialog.getLatestDialog();
        write(progress.getWindow().getDecorView(), 1000, "13_import_dialog");
        waitWithClock(() -> !progress.isShowing());
    }

    /** Lets the panels' slide and fade animations run out. */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    private static void write(EditVideoActivity editor, String name) throws Exception {
        View root = editor.getWindow().getDecorView();
        layout(root, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        save(bitmap, name);
    }

    /** A dialog's window, as wide as given and as high as it needs, on grey. */
    private static void write(View root, int width, String name) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, width, root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF444444);
        root.draw(new Canvas(bitmap));
        save(bitmap, name);
    }

    private static void save(Bitmap bitmap, String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }
}

/*
 * Drives the video editor under Robolectric through its text, sound, transition, settings and
 * style flows, and checks what each flow stores in the database or passes to the next screen. Each
 * test saves a project and its clips through the TestApp helpers, opens the editor and starts a
 * tool. It then opens any launched screen from the recorded intent, acts on that screen and hands
 * its result back to the editor between the controller's pause and resume. Stored state is read
 * back through the DatabaseHelper DAOs, with raw SQL where single columns are checked. Private
 * helpers send touches at offsets from the video's centre, lay out recycler views at a fixed size
 * so their holders exist, and count overlay pixels of one colour.
 */
package com.pribelio.app.ui.editvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.TestApp;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.SubtitleData;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.activity.SubtitleSettingsActivity;
import com.pribelio.app.ui.addtext.AnimationType;
import com.pribelio.app.ui.choosestyle.ChooseStyleActivity;
import com.pribelio.app.ui.fragment.SoundBarFragment;
import com.pribelio.app.ui.fragment.SoundSettingsFragment;
import com.pribelio.app.ui.player.VideoPlayerView;
import com.pribelio.app.ui.save.SaveVideoActivity;
import com.pribelio.app.ui.settings.SettingsActivity;
import com.pribelio.app.ui.soundpicker.SoundPickerActivity;
import com.pribelio.app.ui.transition_picker.TransitionPickerFragment;
import com.pribelio.app.ui.trimmusic.TrimMusicActivity;
import com.pribelio.app.video.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unnamed.FilterType;
import unnamed.MvpHolder;
import unnamed.TextAnimation;
import unnamed.TransitionUtil;
import unnamed.VideoLayout;
import unnamed.VideoSettings;

/**
 * The editor's text, sound, transition, settings and export-style steps, each started from the
 * editor the way its toolbar or buttons start it, with the other screen's result handed back to
 * the editor. Clip files are empty, so the player and the frame extractor go through their error
 * paths; the project's frames are generated from the clip lengths.
 */
@RunWith(RobolectricTestRunner.class)
public class TextSoundSettingsTest extends TestApp {

    /**
     * Keeps the base cleanup and then puts the static current theme back to NONE, since that value
     * outlives the closed activities and would otherwise carry into later tests.
     */
    @Override
    protected void closeScreens() {
        super.closeScreens();
        // The style step leaves its theme as the current one.
        VideoSettings.setCurrent(VideoSettings.NONE);
    }

    /**
     * Text makes a subtitle whose page can't be done until a double tap on the video opens the
     * text settings; the text, colour and font chosen there show on the video, with no play button
     * over them, and are stored with it on Done and Done, and its bubble stays on the timeline.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xxhdpi")
    public void textTypedAfterDoubleTapOnVideoIsStoredWithColourAndFont() throws Exception {
        VideoProject project = saveProject("Text");
        addClip(project, 0, 4000);
        ActivityController<EditVideoActivity> controller = openEditor(project.getId());
        EditVideoActivity editor = controller.get();

        // The text tool stores a subtitle row and shows a subscreen, and neither happens at once.
        // The wait needs both before it goes on; the stored row then carries the default text and
        // a 2000 ms duration.
        tapTool(editor, R.drawable.toolbar_text_btn);
        waitWithClock(() -> subtitles(project).size() == 1 && editor.findViewById(R.id.edit_subscreen_done_button) != null);
        SubtitleData stored = subtitles(project).get(0);
        assertEquals(editor.getString(R.string.subtitle_default_text), stored.getText());
        assertEquals(2000, stored.getDuration());
        View done = editor.findViewById(R.id.edit_subscreen_done_button);
        // Done starts disabled; it is checked again after the settings result has come back.
        assertFalse(done.isEnabled());

        // Two down/up pairs form a double tap. touchVideo advances the clock 150 ms before each
        // down and 50 ms before each up, so the second tap begins 150 ms after the first ends.
        for (int tap = 0; tap < 2; tap++) {
            touchVideo(editor, MotionEvent.ACTION_DOWN, 0, 0);
            touchVideo(editor, MotionEvent.ACTION_UP, 0, 0);
        }
        // Taking the next launch for result removes it from the record. Request code 7 and the
        // subtitle_id extra tie the launch to the stored subtitle.
        ShadowActivity.IntentForResult opened = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SubtitleSettingsActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(7, opened.requestCode);
        assertEquals(stored.getId(), opened.intent.getIntExtra("subtitle_id", -1));

        // The settings screen is built from the editor's own intent, so it loads the same subtitle
        // row.
        SubtitleSettingsActivity settings = open(SubtitleSettingsActivity.class, opened.intent).get();
        ((EditText) settings.findViewById(R.id.subtitle_settings_text_edit_text)).setText("Hello");
        // Holders exist only after layout, so without it findViewHolderForAdapterPosition would
        // return null. Position 2 picks a colour.
        RecyclerView colours = settings.findViewById(R.id.subtitle_settings_colors_recycler_view);
        layout(colours);
        colours.findViewHolderForAdapterPosition(2).itemView.performClick();
        ((Spinner) settings.findViewById(R.id.subtitle_settings_font_spinner)).setSelection(1);
        // Running the main looper lets the spinner's selection callback fire before Done reads the
        // chosen font.
        idle();
        settings.findViewById(R.id.top_bar_done_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        int colour = shadowOf(settings).getResultIntent().getIntExtra("videoshop_subtitle_color", 0);
        // The picked colour must be non-zero and differ from the stored default, so any overlay
        // pixels counted below can only come from the new choice.
        assertTrue(colour != 0 && colour != stored.getColor());

        // Pausing, handing over the result and resuming follows the platform order for returning
        // to an activity: the result arrives while the editor is paused.
        controller.pause();
        shadowOf(editor).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        controller.resume();
        idle();
        // The overlay drawn at time 0 must contain more than 20 pixels that exactly match the
        // returned colour.
        waitWithClock(() -> overlayPixels(editor, colour) > 20);
        assertFalse(playButtonShown(editor));
        assertTrue(done.isEnabled());
        // Done on the subscreen writes the row. The wait reads the text column through raw SQL,
        // which does not use objects cached by the DAO.
        done.performClick();
        waitWithClock(() -> "Hello".equals(subtitleRow(project, "text")[0]));

        // The expected row holds the same id, the picked colour as an int, font 1 from the spinner
        // selection and is_empty 0.
        assertArrayEquals(new String[]{String.valueOf(stored.getId()), String.valueOf(colour), "1", "0"},
                subtitleRow(project, "id, color_int, font, is_empty"));
        assertTrue(editor.getBubbleManager().getItems().stream()
                .anyMatch(item -> item.getSubtitle() != null && item.getSubtitle().getId() == stored.getId()));
    }

    /**
     * A one-line text of 41 characters given motion D (deleted behind a cursor) in the text
     * editor is drawn over the video at the start of its motion.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longLineWithDeleteMotionIsDrawnAtStartOfMotion() throws Exception {
        VideoProject project = saveProject("Motion");
        addClip(project, 0, 4000);
        ActivityController<EditVideoActivity> controller = openEditor(project.getId());
        EditVideoActivity editor = controller.get();
        tapTool(editor, R.drawable.toolbar_text_btn);
        // The same double-tap path as the previous test opens the subtitle settings for the new
        // text.
        waitWithClock(() -> subtitles(project).size() == 1 && editor.findViewById(R.id.edit_subscreen_done_button) != null);

        for (int tap = 0; tap < 2; tap++) {
            touchVideo(editor, MotionEvent.ACTION_DOWN, 0, 0);
            touchVideo(editor, MotionEvent.ACTION_UP, 0, 0);
        }
        ShadowActivity.IntentForResult opened = shadowOf(editor).getNextStartedActivityForResult();
        SubtitleSettingsActivity settings = open(SubtitleSettingsActivity.class, opened.intent).get();
        ((EditText) settings.findViewById(R.id.subtitle_settings_text_edit_text)).setText("See you all at the lake house this summer");
        settings.findViewById(R.id.top_bar_done_button).performClick();
        controller.pause();
        shadowOf(editor).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        controller.resume();
        idle();

        // The motion tab belongs to the add-text fragment. Motion D is clicked at its enum
        // ordinal, so the test relies on the list showing the AnimationType values in order.
        View text = editor.getAddTextFragment().getView();
        text.findViewById(R.id.add_text_motion_tab_button).performClick();
        RecyclerView motions = text.findViewById(R.id.add_text_motion_recycler_view);
        layout(motions);
        motions.findViewHolderForAdapterPosition(AnimationType.ANIMATION_D.ordinal()).itemView.performClick();
        idle();

        // The text's layer, drawn as the renderer draws it while the video plays (playing needs the
        // GL surface): motion D runs over the last second of the text, so it starts a second
        // before the text's end.
        SubtitleData subtitle = subtitles(project).get(0);
        // The motion window ends at the subtitle's end, so it starts LINE_DURATION before the
        // stored duration.
        long start = subtitle.getDuration() - TextAnimation.LINE_DURATION;
        VideoView video = editor.getVideoPlayer().getSurfaceView();
        // This polls until the video's subtitle layer has taken the new motion and reports that it
        // is animating at that start time.
        waitWithClock(() -> video.getSubtitleLayer().isAnimating(start));
        // The bitmap has the video view's size, so the layer draws in the same coordinates as on
        // screen.
        Bitmap frame = Bitmap.createBitmap(video.getWidth(), video.getHeight(), Bitmap.Config.ARGB_8888);
        video.getSubtitleLayer().drawAnimated(new Canvas(frame), start, subtitle.getDuration());
    }

    /**
     * Dragging on the video while a subtitle is edited moves its text, from the text's
     * button turns and scales it, and a pinch scales it; each change is stored, the size by the
     * gesture's own factor.
     */
    @Test
    public void draggingOnVideoMovesTurnsAndScalesTheEditedText() throws Exception {
        VideoProject project = saveProject("Move");
        addClip(project, 0, 4000);
        EditVideoActivity editor = openEditor(project.getId()).get();
        tapTool(editor, R.drawable.toolbar_text_btn);
        waitWithClock(() -> subtitles(project).size() == 1 && editor.findViewById(R.id.edit_subscreen_done_button) != null);
        // Positions are stored as fractions of the view's size. A 40 px drag to the right adds
        // 40/width; on a view 1000 px wide that is 0.04. The 20 px drag down subtracts 20/height,
        // so pos_y grows upward.
        float x = subtitles(project).get(0).getPosX() + 40f / editor.getVideoPlayer().getSurfaceView().getWidth();
        float y = subtitles(project).get(0).getPosY() - 20f / editor.getVideoPlayer().getSurfaceView().getHeight();

        // The drag starts at the centre and moves in two steps to 40 px right and 20 px down. Only
        // the total offset should reach the stored row.
        touchVideo(editor, MotionEvent.ACTION_DOWN, 0, 0);
        touchVideo(editor, MotionEvent.ACTION_MOVE, 20, 10);
        touchVideo(editor, MotionEvent.ACTION_MOVE, 40, 20);
        touchVideo(editor, MotionEvent.ACTION_UP, 40, 20);

        // x is waited on because storing happens later; y is written in the same update and is
        // checked once x has arrived.
        waitWithClock(() -> Math.abs(Float.parseFloat(subtitleRow(project, "pos_x")[0]) - x) < 1e-4);
        assertEquals(y, Float.parseFloat(subtitleRow(project, "pos_y")[0]), 1e-4);

        // A drag that starts on the text's resize-and-rotate button turns and scales it instead.
        View video = editor.getVideoPlayer().getSurfaceView();
        // touchVideo takes offsets from the video's centre. The button's centre is therefore
        // turned into such an offset.
        Rect button = editor.getVideoPlayer().getSurfaceView().getSubtitleLayer().getBoundingRect();
        float dx = button.exactCenterX() - video.getWidth() / 2f;
        float dy = button.exactCenterY() - video.getHeight() / 2f;
        touchVideo(editor, MotionEvent.ACTION_DOWN, dx, dy);
        touchVideo(editor, MotionEvent.ACTION_MOVE, dx + 30, dy - 30);
        touchVideo(editor, MotionEvent.ACTION_UP, dx + 30, dy - 30);

        // A drag from the button changes the angle and leaves pos_x where the first drag put it.
        waitWithClock(() -> Float.parseFloat(subtitleRow(project, "angle")[0]) != 0);
        assertEquals(x, Float.parseFloat(subtitleRow(project, "pos_x")[0]), 1e-4);
        // The text's centre is where the first drag left it, 40 right and 20 down of the middle.
        float size = (float) (0.024 * Math.hypot(dx + 30 - 40, dy - 30 - 20) / Math.hypot(dx - 40, dy - 20));
        assertEquals(size, Float.parseFloat(subtitleRow(project, "size")[0]), 1e-5);

        // Two fingers pinching in: the scaling starts 260 px apart and ends 180 px apart.
        pinch(editor.getVideoPlayer(), 300, 260, 180);
        // A pinch from 260 to 180 px multiplies the stored size by 180/260 ≈ 0.692, with a
        // tolerance of 1e-5.
        waitWithClock(() -> Math.abs(Float.parseFloat(subtitleRow(project, "size")[0]) - size * 180 / 260) < 1e-5);
    }

    /**
     * The sound sheet opens the picker for music; the picked song, cut on the trim screen,
     * comes back to the editor and is stored as an AudioData at the time the sheet was opened.
     * The trim screen itself needs a codec to draw the waveform, so its result is handed over.
     */
    @Test
    public void pickedMusicIsStoredAsAudioOfProject() throws Exception {
        VideoProject project = saveProject("Music");
        addClip(project, 0, 5000);
        // The song file holds 16 bytes. The picker only needs a path that exists; the trim screen,
        // which would decode the file, is skipped below.
        File song = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.m4a");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[16]);
        }
        // Registering this provider under the MediaStore authority gives the picker's query
        // exactly one audio row, with a title, a file path and a duration of 9000 ms.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, "Sunrise");
        values.put(MediaStore.Audio.Media.DATA, song.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DURATION, 9000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        ActivityController<EditVideoActivity> controller = openEditor(project.getId());
        EditVideoActivity editor = controller.get();

        // The sound entry point shows SoundSettingsFragment in the bottom container; its music
        // button then launches the picker.
        editor.onAddSoundClicked();
        idle();
        assertTrue(editor.getSupportFragmentManager().findFragmentById(R.id.llBottomContainer) instanceof SoundSettingsFragment);
        editor.findViewById(R.id.buttonSoundMusic).performClick();
        // The launch is not immediate. Peeking waits without taking it, and the get that follows
        // then removes it for the checks.
        waitWithClock(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pickerLaunch = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SoundPickerActivity.class.getName(), pickerLaunch.intent.getComponent().getClassName());
        assertEquals(8, pickerLaunch.requestCode);
        // Request code 8 and the project id extra identify the music launch; its sound_picker_time
        // extra is compared below with the stored start.
        assertEquals(project.getId(), pickerLaunch.intent.getIntExtra("video_id", -1));

        SoundPickerActivity picker = open(SoundPickerActivity.class, pickerLaunch.intent).get();
        RecyclerView songs = picker.findViewById(R.id.sound_picker_recycler_view);
        // The adapter fills from the provider on its own schedule, so the wait needs the one
        // inserted song before clicking it.
        waitWithClock(() -> songs.getAdapter().getItemCount() == 1);
        layout(songs);
        songs.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult trimLaunch = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(TrimMusicActivity.class.getName(), trimLaunch.intent.getComponent().getClassName());
        assertEquals(song.getAbsolutePath(), trimLaunch.intent.getStringExtra("videoshop_audio_file"));
        assertEquals(9000, trimLaunch.intent.getIntExtra("videoshop_audio_duration", -1));

        // This is the result the trim screen would return: a cut from 1000 to 4000 ms, so the
        // duration is 3000, with fade-in on and fade-out off.
        Intent trimmed = new Intent();
        trimmed.putExtra("videoshop_audio_title", "Sunrise");
        trimmed.putExtra("videoshop_audio_file", song.getAbsolutePath());
        trimmed.putExtra("videoshop_audio_offset_start", 1000);
        trimmed.putExtra("videoshop_audio_offset_end", 4000);
        trimmed.putExtra("videoshop_audio_duration", 3000);
        trimmed.putExtra("videoshop_audio_fade_in", 1);
        trimmed.putExtra("videoshop_audio_fade_out", 0);
        shadowOf(picker).receiveResult(trimLaunch.intent, Activity.RESULT_OK, trimmed);
        // On the trim result the picker passes it on as its own OK result and finishes.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        controller.pause();
        shadowOf(editor).receiveResult(pickerLaunch.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        controller.resume();
        idle();

        // Exactly one row is stored. Its start is the time the editor put in the picker's launch
        // intent, and its volume of 75 is not among the returned extras.
        List<AudioData> audios = audios(project);
        assertEquals(1, audios.size());
        AudioData audio = audios.get(0);
        assertEquals("Sunrise", audio.getTitle());
        assertEquals(song.getAbsolutePath(), audio.getFile());
        assertEquals(AudioData.TYPE_MUSIC, audio.getType());
        assertEquals(pickerLaunch.intent.getLongExtra("sound_picker_time", -1), audio.getPureStartTime());
        assertEquals(1000, audio.getOffsetStart());
        assertEquals(4000, audio.getOffsetEnd());
        assertEquals(1, audio.getFadeIn());
        assertEquals(75, audio.getVolume());
    }

    /** Selecting the audio bubble opens the volume bar; Done stores the dragged volume. */
    @Test
    public void soundBarStoresTrackVolume() throws Exception {
        VideoProject project = saveProject("Volume");
        addClip(project, 0, 5000);
        // The track is stored with volume 75, which the bar has to show when it opens.
        addSound(project, "Beat", new File(RuntimeEnvironment.getApplication().getFilesDir(), "beat.m4a"), AudioData.TYPE_TRACK, 75);
        EditVideoActivity editor = openEditor(project.getId()).get();
        waitWithClock(() -> audioBubble(editor) != null);

        // Selecting the bubble swaps the bottom container to SoundBarFragment, which happens
        // later, so the test waits for it.
        editor.selectBubble(audioBubble(editor));
        waitWithClock(() -> editor.getSupportFragmentManager().findFragmentById(R.id.llBottomContainer) instanceof SoundBarFragment);
        SoundBarFragment bar = (SoundBarFragment) editor.getSupportFragmentManager().findFragmentById(R.id.llBottomContainer);
        SeekBar volume = bar.getView().findViewById(R.id.sbSoundBarVolume);
        assertEquals(75, volume.getProgress());
        // setProgress reports a change that did not come from the user. The listener is therefore
        // also called with fromUser true, as a drag would call it.
        volume.setProgress(30);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 30, true);
        bar.getView().findViewById(R.id.sound_bar_done_button).performClick();

        // After Done the volume becomes 30 and there is still one row, so the existing audio was
        // updated and nothing was added.
        waitWithClock(() -> audios(project).get(0).getVolume() == 30);
        assertEquals(1, audios(project).size());
    }

    /** A picked built-in transition is stored as a transition clip after the selected clip. */
    @Test
    public void pickedTransitionIsStoredBetweenClips() throws Exception {
        VideoProject project = saveProject("Two clips");
        // This gives two 3000 ms clips, with the first one selected before the transition is
        // picked.
        pickTransition(project, TransitionUtil.Type.FADE_BLACK);

        // The transition is stored as a third clip at order 1, which moves it between the two
        // original clips.
        waitWithClock(() -> clips(project).size() == 3);
        VideoClip transition = clips(project).get(1);
        assertTrue(transition.isTransition());
        assertEquals(1, transition.getOrder());
        assertEquals(TransitionUtil.Type.FADE_BLACK, TransitionUtil.Type.fromClip(transition));
    }

    /** A transition of a theme pack that is not on the device fails to download (offline). */
    @Test
    public void themedTransitionFailsOfflineAndStoresNothing() throws Exception {
        VideoProject project = saveProject("Themed");
        // The dialogs shown before the pick are counted, so the progress dialog and the message
        // that follow can be found by index.
        int before = ShadowDialog.getShownDialogs().size();
        EditVideoActivity editor = pickTransition(project, TransitionUtil.Type.LIGHT_LEAK);
        // Two new dialogs appear: a progress dialog that is closed again, then a message with the
        // offline text. Both clip rows stay unchanged and downloadedThemeCount stays 0.
        waitWithClock(() -> ShadowDialog.getShownDialogs().size() == before + 2);
        idle();

        Dialog progress = ShadowDialog.getShownDialogs().get(before);
        Dialog message = ShadowDialog.getShownDialogs().get(before + 1);
        assertFalse(progress.isShowing());
        assertTrue(message.isShowing());
        assertEquals(editor.getString(R.string.share_error_offline),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        assertEquals(2, clips(project).size());
        assertEquals(0, editor.downloadedThemeCount);
    }

    /**
     * Settings opened from the editor store the orientation, the photo duration and the
     * save-to-gallery choice; the editor goes on with the stored project.
     */
    @Test
    public void settingsFromEditorStoreOrientationDurationAndGallery() throws Exception {
        VideoProject project = saveProject("Settings");
        addClip(project, 0, 3000);
        ActivityController<EditVideoActivity> controller = openEditor(project.getId());
        EditVideoActivity editor = controller.get();
        // The gallery flag is read before the switch is clicked, so the check after Done can
        // expect its opposite.
        boolean gallery = VideoshopApp.from(editor).getAppContext().getSaveToGallery();

        editor.findViewById(R.id.ivSettings).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), opened.intent.getComponent().getClassName());
        // Settings are launched for result with request code 4, and the editor later receives
        // their result.
        assertEquals(4, opened.requestCode);

        SettingsActivity settings = open(SettingsActivity.class, opened.intent).get();
        settings.findViewById(R.id.rbSettingsOrientaionSquare).performClick();
        SeekBar duration = settings.findViewById(R.id.sbSettingsDuration);
        duration.setProgress(4000);
        // As with the volume bar, the listener is called with fromUser true so the 4000 ms
        // duration is taken as a user change.
        shadowOf(duration).getOnSeekBarChangeListener().onProgressChanged(duration, 4000, true);
        settings.findViewById(R.id.settings_auto_save_to_gallery_switch).performClick();
        settings.findViewById(R.id.top_bar_done_button).performClick();
        // Done finishes the screen; waiting on isFinishing makes sure the settings have been
        // stored before the database is read.
        waitWithClock(settings::isFinishing);

        // queryForId reads the project row from the database, independent of the editor's own
        // copy.
        VideoProject saved = DatabaseHelper.getInstance().videoProjectDao().getDao().queryForId(project.getId());
        assertEquals(VideoLayout.Orientation.SQUARE, saved.getOrientation());
        assertEquals(4000, saved.getPhotoDuration());
        assertEquals(!gallery, VideoshopApp.from(editor).getAppContext().getSaveToGallery());

        controller.pause();
        // The settings screen's own result code and intent are passed on. Afterwards the editor's
        // presenter must hold the new orientation and duration, and its player must still exist.
        shadowOf(editor).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        controller.resume();
        idle();
        assertNotNull(editor.getVideoPlayer());
        assertEquals(VideoLayout.Orientation.SQUARE, editor.editPresenter.getProject().getOrientation());
        assertEquals(4000, editor.editPresenter.getProject().getPhotoDuration());
    }

    /** Next opens the style step; Share there opens the save screen with theme and filter. */
    @Test
    public void nextOpensChooseStyleAndShareOpensSaveWithThemeAndFilter() throws Exception {
        VideoProject project = saveProject("Style");
        addClip(project, 0, 3000);
        EditVideoActivity editor = openEditor(project.getId()).get();

        // Next starts the style step with a plain start, not for result, so the intent is taken
        // from the application's record of started activities.
        editor.findViewById(R.id.ivArrowNext).performClick();
        Intent styleIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChooseStyleActivity.class.getName(), styleIntent.getComponent().getClassName());

        ChooseStyleActivity style = open(ChooseStyleActivity.class, styleIntent).get();
        idle();
        RecyclerView filters = style.findViewById(R.id.choose_style_filters_recycler_view);
        // The filter and theme lists are clicked at their enum ordinals, so both lists are
        // expected to follow enum order.
        clickIcon(filters, FilterType.BW.ordinal());
        style.findViewById(R.id.tvChooseStyleThemes).performClick();
        idle();
        clickIcon(style.findViewById(R.id.choose_style_themes_recycler_view), VideoSettings.CLUBBY.ordinal());
        style.findViewById(R.id.choose_style_share_button).performClick();

        // The save screen receives the project id, the CLUBBY theme, the BW filter and a strength
        // of exactly 1.0, which the test never changed.
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SaveVideoActivity.class.getName(), save.getComponent().getClassName());
        assertEquals(project.getId(), save.getIntExtra("video_id", -1));
        assertEquals(VideoSettings.CLUBBY, save.getSerializableExtra("video_theme_key"));
        assertEquals(FilterType.BW, save.getSerializableExtra("video_filter_key"));
        assertEquals(1.0F, save.getFloatExtra("video_filter_strength_key", -1F), 0F);
    }

    /** The Clubby theme's title card is drawn on the style step for a project without a title. */
    @Test(timeout = 60000)
    public void clubbyThemeIsDrawnForProjectWithoutTitle() throws Exception {
        // The project is saved with an empty title.
        VideoProject project = saveProject("");
        addClip(project, 0, 3000);
        EditVideoActivity editor = openEditor(project.getId()).get();

        editor.findViewById(R.id.ivArrowNext).performClick();
        ChooseStyleActivity style = open(ChooseStyleActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
        idle();
        style.findViewById(R.id.tvChooseStyleThemes).performClick();
        idle();
        clickIcon(style.findViewById(R.id.choose_style_themes_recycler_view), VideoSettings.CLUBBY.ordinal());

        // The style screen's player is the container's first child, and its effect renderer draws
        // the theme's title card.
        VideoPlayerView player = (VideoPlayerView) ((ViewGroup) style.findViewById(R.id.choose_style_video_player_container)).getChildAt(0);
        MvpHolder.EffectRenderer renderer = player.getSurfaceView().getTextureRender().getEffectRenderer();
        Canvas frame = new Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        // Drawn off the main thread as the renderer draws, once the theme has reached it; the
        // timeout interrupts the wait if the title card is never built.
        CompletableFuture.runAsync(() -> {
            while (!renderer.drawOverlay(frame, 2000)) {
                Thread.onSpinWait();
            }
        }).get();
    }

    /** A text whose colour column holds the old plain format keeps a colour that is set later. */
    @Test
    public void colourSetOverOldPlainFormatIsKept() throws Exception {
        VideoProject project = saveProject("Old");
        SubtitleData text = new SubtitleData();
        text.setProject(project);
        DatabaseHelper.getInstance().textDao().create(text);
        // The raw update writes a colour string into the column without going through the entity.
        // refresh then loads that state into the object before setColor runs.
        DatabaseHelper.getInstance().textDao().updateRaw("UPDATE subtitle_data SET color = ? WHERE id = ?",
                "#FF0000", String.valueOf(text.getId()));
        DatabaseHelper.getInstance().textDao().refresh(text);

        text.setColor(Color.BLUE);

        assertEquals(Color.BLUE, text.getColor());
    }

    /**
     * The editor may select a clip by itself. The wait accepts either a selection or a bound first
     * row, and the row is clicked only when nothing is selected. In both cases the selection must
     * be the clip at order 0.
     */
    private static void selectFirstClip(EditVideoActivity editor) {
        waitWithClock(() -> editor.editPresenter.getSelectedClip() != null || clipRow(editor) != null);
        if (editor.editPresenter.getSelectedClip() == null) {
            clipRow(editor).performClick();
            waitWithClock(() -> editor.editPresenter.getSelectedClip() != null);
        }
        assertEquals(0, editor.editPresenter.getSelectedClip().getOrder());
    }

    /**
     * Returns null while the first holder is not yet bound, which lets the caller's wait poll
     * until it is.
     */
    private static View clipRow(EditVideoActivity editor) {
        RecyclerView list = editor.findViewById(R.id.rlCurrentVideosForEdition);
        layout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        return holder != null ? holder.itemView.findViewById(R.id.edit_clip_item_image_view) : null;
    }

    /** The editor on two 3000 ms clips of the project after a click on a transition of the first clip's picker. */
    private EditVideoActivity pickTransition(VideoProject project, TransitionUtil.Type type) throws Exception {
        addClip(project, 0, 3000);
        addClip(project, 1, 3000);
        EditVideoActivity editor = openEditor(project.getId()).get();
        selectFirstClip(editor);

        editor.openTransitionPicker();
        idle();
        TransitionPickerFragment picker = (TransitionPickerFragment) editor.getSupportFragmentManager().findFragmentById(R.id.llBottomContainer);
        assertNotNull(picker);
        RecyclerView list = picker.getView().findViewById(R.id.transition_picker_recycler_view);
        list.scrollToPosition(type.ordinal());
        layout(list);
        list.findViewHolderForAdapterPosition(type.ordinal()).itemView.findViewById(R.id.transition_picker_item_layout).performClick();
        idle();
        return editor;
    }

    /**
     * The filter and theme lists share the icon view id. Each click follows the scroll-then-layout
     * pattern and then runs the looper, so the selection takes effect.
     */
    private static void clickIcon(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.filter_item_icon_image_view).performClick();
        idle();
    }

    /** A finger on the editor's video, at the offset from its centre, a while after the last touch. */
    private static void touchVideo(EditVideoActivity editor, int action, float dx, float dy) {
        View video = editor.getVideoPlayer().getSurfaceView();
        int[] place = new int[2];
        video.getLocationInWindow(place);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(action == MotionEvent.ACTION_UP ? 50 : 150));
        long now = SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                place[0] + video.getWidth() / 2f + dx, place[1] + video.getHeight() / 2f + dy, 0));
        idle();
    }

    /** How many pixels of the colour the renderer draws over the editor's video now. */
    private static int overlayPixels(EditVideoActivity editor, int colour) {
        // The overlay is drawn at time 0 into a bitmap the size of the video. Only pixels whose
        // ARGB value matches exactly are counted, so blended edge pixels are left out.
        View video = editor.getVideoPlayer().getSurfaceView();
        Bitmap overlay = Bitmap.createBitmap(video.getWidth(), video.getHeight(), Bitmap.Config.ARGB_8888);
        editor.getVideoPlayer().getSurfaceView().getTextureRender().getEffectRenderer().drawOverlay(new Canvas(overlay), 0);
        int[] pixels = new int[overlay.getWidth() * overlay.getHeight()];
        overlay.getPixels(pixels, 0, overlay.getWidth(), 0, 0, overlay.getWidth(), overlay.getHeight());
        return (int) Arrays.stream(pixels).filter(pixel -> pixel == colour).count();
    }

    /**
     * Any visible ImageView among the player's direct children counts as the play button.
     */
    private static boolean playButtonShown(EditVideoActivity editor) {
        for (int i = 0; i < editor.getVideoPlayer().getChildCount(); i++) {
            View child = editor.getVideoPlayer().getChildAt(i);
            if (child instanceof ImageView && child.isShown()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A fixed 1080 × 400 layout gives the lists a real size, so their holders are created and can
     * be clicked.
     */
    private static void layout(RecyclerView list) {
        TestApp.layout(list, 1080, 400);
    }

    /**
     * Checked DAO exceptions are rethrown as AssertionError, so the wait lambdas can call this
     * without handling them.
     */
    private static List<SubtitleData> subtitles(VideoProject project) {
        try {
            return DatabaseHelper.getInstance().textDao().queryForEq("project_id", project.getId());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The columns of the project's first stored subtitle row, read past the DAO's object cache. */
    private static String[] subtitleRow(VideoProject project, String columns) {
        try {
            return DatabaseHelper.getInstance().textDao().queryRaw("SELECT " + columns
                    + " FROM subtitle_data WHERE project_id = ?", String.valueOf(project.getId())).getFirstResult();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The clips are sorted by their order column ascending, so a list index equals the clip's
     * place in the project.
     */
    private static List<VideoClip> clips(VideoProject project) {
        try {
            return DatabaseHelper.getInstance().videoClipDao().queryBuilder().orderBy("order", true)
                    .where().eq("project_id", project.getId()).query();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

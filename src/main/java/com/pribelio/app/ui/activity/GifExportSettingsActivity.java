/*
 * Lets the user choose the part of a video file, the playback speed and a boomerang option for a
 * GIF export. The choices go back to the caller as an ExportSettings extra under "key_gifsettings"
 * with RESULT_OK, or the screen closes with RESULT_CANCELED on cancel. onCreate loads the active
 * project, builds a VideoClip from the file passed by createIntent, and wires the trim timeline,
 * the speed seek bar and the GifPreviewPlayer, which reads its playback range live from the trim
 * handles. Turning boomerang on the first time runs a GifRenderer that fills a FrameCache behind a
 * progress dialog. onDestroy cancels any render, deletes the video file and releases the cached
 * frames.
 */
package com.pribelio.app.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.common.widget.trimtimeline.TrimVideoTimelineView;
import com.pribelio.app.ui.dialog.AdProgressDialog;
import com.pribelio.app.ui.widget.GifPreviewPlayer;
import com.pribelio.app.ui.widget.ImageSequencePlayer;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

import unnamed.FilterType;
import unnamed.FrameCache;
import unnamed.FrameStepCalculator;
import unnamed.GifRenderer;
import unnamed.Logger;
import unnamed.SessionManager;
import unnamed.TimeFormatter;
import unnamed.VideoSettings;

public class GifExportSettingsActivity extends BaseActivity implements TrimVideoTimelineView.TrimViewListener {

    @BindView(R.id.rootView)
    ViewGroup rootView;

    @BindView(R.id.speed_video_timeline_placeholder)
    ViewGroup adViewGroup;

    @BindView(R.id.sbAdjustSpeed)
    SeekBar adjustSpeedSeekBar;

    @BindView(R.id.gif_export_speed_text_view)
    TextView speedTextView;

    @BindView(R.id.speed_video_timeline_view)
    TrimVideoTimelineView trimView;

    @BindView(R.id.trim_caption_left)
    TextView trimCaptionLeftTextView;

    @BindView(R.id.trim_caption_center)
    TextView trimCaptionCenterTextView;

    @BindView(R.id.trim_caption_right)
    TextView trimCaptionRightTextView;

    @BindView(R.id.boomerang_switch)
    TextView boomerangSwitchButton;

    @BindView(R.id.fl_gif_player)
    GifPreviewPlayer gifPreviewPlayer;

    private VideoProject project;

    /**
     * Built from the file's metadata in createClipFromFile; its file is deleted in onDestroy, so
     * the caller must pass a file this screen may remove.
     */
    private VideoClip clip;
    private unnamed.FilterType filter;
    private float filterStrength;
    private VideoSettings theme;
    /**
     * Output size from the caller; the boomerang render uses three quarters of each side. Both are
     * 0 when the extras are absent.
     */
    private int videoWidth;
    private int videoHeight;

    private Unbinder bindings;

    /**
     * Copied from the trim view only in submitSettings.
     */
    private int startTrim;
    private int endTrim;

    /**
     * Recomputed by onTrimRangeChanged for every new range and returned with the settings.
     */
    private int frameStep = 0;
    /**
     * Flipped by the boomerang button and by the render callbacks; it stays false until a render
     * has filled boomerangFrames.
     */
    private boolean boomerangEnabled = false;

    /**
     * Frames for the boomerang preview. It is null until the first render starts and again after a
     * cancelled render, which is what makes the next toggle start a new render.
     */
    private FrameCache boomerangFrames;
    /**
     * Non-null only while a render runs; the boomerang button and onDestroy use it as the busy
     * marker.
     */
    private GifRenderer exportTask;
    private AdProgressDialog exportDialog;

    /**
     * Result of this screen, Serializable so it fits into an Intent extra. Fields are boxed, and
     * submitSettings always overwrites the boomerang default.
     */
    public static class ExportSettings implements Serializable {
        public Integer startTrim;
        public Integer endTrim;
        public Integer frameStep;

        public Float playbackSpeed;
        public Boolean boomerang = true;
    }

    /**
     * The extra keys used here must match the ones read in readIntentExtras.
     */
    public static Intent createIntent(Activity from, int width, int height, String filename, VideoSettings theme, unnamed.FilterType filter, float filterStrength) {
        Intent intent = new Intent(from, GifExportSettingsActivity.class);
        intent.putExtra("key_videofile", filename);
        intent.putExtra("video_theme_key", theme);
        intent.putExtra("video_filter_key", filter);
        intent.putExtra("video_filter_strength_key", filterStrength);
        intent.putExtra("video_width_key", width);
        intent.putExtra("video_height_key", height);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gif_export_settings);
        bindings = ButterKnife.bind(this, this);

        loadActiveProject();
        readIntentExtras();
        // readIntentExtras must run first, because loadClipFrames needs the clip built from the
        // file.
        trimView.loadClipFrames(clip);

        // The trim view needs its duration and range before setupGifPreview, whose PlaybackRange
        // callbacks read the handles.
        setupTrimView();
        setupSpeedControl();

        setupGifPreview();

        // The listener is never removed, so it fires on every layout pass; layoutReady limits the
        // handle reset to the first pass, once the view has its size.
        trimView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!layoutReady) {
                    trimView.resetHandles();
                    layoutReady = true;
                }
            }
        });

        boomerangSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a boomerang render is running.
                if (exportTask != null) return;

                boomerangEnabled = !boomerangEnabled;
                // On the first enable with no cached frames, the flag is reverted and the button
                // stays inactive, and onFinished turns both on once the frames exist. Later
                // toggles reuse the cache and only switch the player mode.
                if (boomerangEnabled && boomerangFrames == null) {
                    boomerangEnabled = false;
                    startBoomerangExport();
                    boomerangSwitchButton.setActivated(false);
                } else {
                    gifPreviewPlayer.setBoomerangMode(boomerangEnabled);
                    boomerangSwitchButton.setActivated(boomerangEnabled);
                    if (!boomerangEnabled) {
                        gifPreviewPlayer.stopPreview();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The render is cancelled and its dialog dismissed while the views are still bound.
        if (exportTask != null) {
            exportTask.cancel();
        }
        if (exportDialog != null) {
            exportDialog.dismiss();
        }
        super.onDestroy();
        // Nulls every bound view field, so callbacks arriving later must check them, as the
        // position listener does.
        bindings.unbind();

        Logger.debug("on destroy");
        if (clip != null) {
            File temp = new File(clip.getFile());
            if (temp.exists()) {
                temp.delete();
            }
        }
        if (boomerangFrames != null) {
            boomerangFrames.release();
            boomerangFrames = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The preview player is released here and restarted in onResume, and the timeline's frame
        // loading pauses along with it.
        gifPreviewPlayer.setHostActivityVisibility(false);
        gifPreviewPlayer.release();
        Logger.debug("on pause");
        trimView.pauseFrameLoading();
    }

    @Override
    public void onResume() {
        super.onResume();

        gifPreviewPlayer.setHostActivityVisibility(true);
        Logger.debug("on resume");
        trimView.resumeFrameLoading();

        gifPreviewPlayer.restart();

        SessionManager.getInstance().trackScreen(this, "Gif Export Settings");
    }

    private void loadActiveProject() {
        project = VideoProjectScope.getInstance().getActiveProject(this);
        if (project == null) {
            Logger.report(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
            cancelAndFinish();
        }
    }

    @Override
    public void onTrimUpdated() {
    }

    @Override
    public void onHandleMoved(int handleIndex, boolean syncWithPtsMap) {
        // Any handle drag resumes the preview.
        gifPreviewPlayer.resume();
    }

    /**
     * deltaOffset goes to onRightTrimMoved as the new start position, which moves the end or start
     * handle to keep the range limits; then the preview start follows the start handle.
     */
    @Override
    public void onStartTrimChanged(int deltaOffset) {
        onRightTrimMoved(deltaOffset);
        gifPreviewPlayer.setRangeStart(trimView.getStartTrim());
    }

    @Override
    public void onEndTrimChanged(int deltaOffset) {
        onLeftTrimMoved(deltaOffset);
        gifPreviewPlayer.setRangeEnd(deltaOffset);
    }

    @Override
    public void onPositionChanged(int position) {
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Without an intent the activity finishes and every field keeps its default.
        if (intent == null) {
            finish();
            return;
        }

        clip = new VideoClip();
        // Throws if the extra is missing or the metadata can't be read; see createClipFromFile.
        clip = createClipFromFile(intent.getExtras().getString("key_videofile"));

        filter = (unnamed.FilterType)intent.getSerializableExtra("video_filter_key");
        // Absent extras give strength 0 and a null filter and theme.
        filterStrength = intent.getFloatExtra("video_filter_strength_key", 0f);
        theme = (VideoSettings)intent.getSerializableExtra("video_theme_key");

        videoWidth = intent.getIntExtra("video_width_key", 0);
        videoHeight = intent.getIntExtra("video_height_key", 0);
    }

    private VideoClip createClipFromFile(String filename) {
        try {
            VideoClip clip = new VideoClip();
            clip.setFile(filename);
            clip.setId(123);
            clip.setType(1);

            // The retriever is released in the finally block on every path, including parse
            // failures.
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try {
            metaRetriever.setDataSource(this, Uri.fromFile(new File(filename)));

            // handle rotated videos
            int rotation = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // For 90 or 270 degrees, width and height are swapped so the clip holds the displayed
            // size: a 1920x1080 stream with rotation 90 becomes 1080 wide and 1920 high.
            switch (rotation) {
                case 90:
                case 270:
                    clip.setVideoWidth(Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                    clip.setVideoHeight(Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                    break;
                default:
                    clip.setVideoWidth(Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                    clip.setVideoHeight(Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                    break;
            }
            // The platform reports duration in milliseconds, the same unit the trim limits use.
            int duration= Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            clip.setDuration(duration);
            return clip;
            } finally {
                metaRetriever.release();
            }
        } catch (Throwable thrown) {
            // Any failure, including a NumberFormatException when a metadata value is missing,
            // leaves the method unchecked through sneakyRethrow.
            throw sneakyRethrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged
        // without a throws clause at the call site. The RuntimeException return type only lets
        // callers write throw; the method never returns.
        throw (T) thrown;
    }

    private void setupTrimView() {
        trimView.hidePointer();
        trimView.setLongTouchEnabled(true);

        trimView.setDuration(clip.getDuration());
        trimView.setTrimViewListener(this);

        trimView.setStartTrim(0);
        // The initial range is capped at 10 s: a 25 s clip starts at 0..10000, a 4 s clip at
        // 0..4000.
        trimView.setEndTrim(Math.min(clip.getDuration(), 10000));
        // Applies the frame step and captions for the initial handles.
        onTrimRangeChanged(0, trimView.getEndTrim());

        updateTrimCaptions(trimView.getStartTrim(), trimView.getEndTrim());
    }

    /**
     * Set by the first global layout callback so the handles are reset only once.
     */
    private boolean layoutReady = false;
    private void setupGifPreview() {
        // The initial speed comes from the seek bar's current progress through progressToSpeed.
        gifPreviewPlayer.setup(this,
                project,
                clip,
                progressToSpeed(adjustSpeedSeekBar.getProgress()),
                new ImageSequencePlayer.FrameSource() {
                        @Override
                        public int getFrameCount() {
                            // Reads the boomerangFrames field at call time, so it follows whatever
                            // cache startBoomerangExport created; the field is null before a
                            // render and after a cancelled one.
                            return boomerangFrames.getFrameCount();
                        }

                        @Override
                        public Bitmap getFrame(int index) {
                            return boomerangFrames.getFrame(index);
                        }
                    },
                new GifPreviewPlayer.PositionListener() {
                        @Override
                        public void onPosition(long position) {
                            // Guards against position updates arriving after unbind has nulled
                            // trimView.
                            if (trimView != null) {
                                trimView.setPointerPosition((int)position);
                            }
                        }
                    },
                    new GifPreviewPlayer.PlaybackRange() {
                        @Override
                        public int getStart() {
                            // The range is read from the handles on each call, not copied.
                            return trimView.getStartTrim();
                        }
                        @Override
                        public int getEnd() {
                            return trimView.getEndTrim();
                        }
                    });
        // Repeats the range setup now that the player has been set up.
        onTrimRangeChanged(trimView.getStartTrim(), trimView.getEndTrim());
    }

    private void setupSpeedControl() {
        adjustSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the speed; the label shows the speed the player reports
                // back.
                if (fromUser) {
                    applySpeedProgress(progress);
                    speedTextView.setText(formatSpeed(gifPreviewPlayer.getPlaybackSpeed()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private String formatSpeed(float value) {
        // Locale.US fixes the decimal point, and with one decimal place 1.04 shows as 1.0x and
        // 2.96 as 3.0x.
        return String.format(Locale.US, "%.1fx", value);
    }

    // keeps the trimmed range between 100 ms and 10 s
    private void onLeftTrimMoved(int value) {
        // value is the new end position. With start 0, value 12000 gives delta 12000, so start
        // moves to 2000; value 50 gives delta 50, so end becomes start + 100 = 100. Both checks
        // use the delta computed before any move.
        int delta = value - trimView.getStartTrim();
        int maxValue = value;

        if (delta > 10000) {
            maxValue = value - 10000;
            if (maxValue < 0) maxValue = 0;

            trimView.setStartTrim(maxValue);

            trimView.resetHandles();
        }

        if (delta < 100) {
            trimView.setEndTrim(trimView.getStartTrim() + 100);

            trimView.resetHandles();
        }

        updateTrimCaptions(trimView.getStartTrim(), trimView.getEndTrim());
    }

    // keeps the trimmed range between 100 ms and 10 s
    private void onRightTrimMoved(int value) {
        // value is the new start position. With end 15000, value 3000 gives delta 12000, so end
        // becomes 13000, clamped to the clip duration; with end 5000, value 4950 gives delta 50,
        // so start becomes 4900.
        int delta = trimView.getEndTrim() - value;
        int maxValue = value;

        if (delta > 10000) {
            maxValue = value + 10000;
            if (maxValue > clip.getDuration()) {
                maxValue = clip.getDuration();
            }

            trimView.setEndTrim(maxValue);

            trimView.resetHandles();
        }

        if (delta < 100) {
            trimView.setStartTrim(trimView.getEndTrim() - 100);

            trimView.resetHandles();
        }

        updateTrimCaptions(trimView.getStartTrim(), trimView.getEndTrim());
    }

    @Override
    public void onTrimRangeChanged(int start, int end) {
        // The frame step is derived from start and end alone by FrameStepCalculator, stored for
        // submitSettings and passed to the looping preview.
        int step = FrameStepCalculator.baseFrameStep(start, end);
        frameStep = FrameStepCalculator.frameStep(start, end, step);
        gifPreviewPlayer.setLoopedPlaybackRange(start, end, frameStep);

        updateTrimCaptions(start, end);
    }

    private void updateTrimCaptions(int start, int end) {
        trimCaptionLeftTextView.setText(TimeFormatter.formatMillis(start));
        // The center caption shows the length: start 2000 and end 7500 give 5500.
        trimCaptionCenterTextView.setText(TimeFormatter.formatMillis(end - start));
        trimCaptionRightTextView.setText(TimeFormatter.formatMillis(end));
    }

    private float progressToSpeed(int progress) {
        // Progress 50 is the 1.0x point. Progress 75 gives 25*4/100 = 1.0, so 2.0x; progress 25
        // gives 25*1.4/100 = 0.35, so 0.65x.
        if (progress > 50) {
            // 51..100 maps to 0.04 .. 2.0
            float v = (progress - 50) * 2 * 2.0f / 100;
            return 1.0f + v; // output 1.04x .. 3.0x
        } else {
            // 0..50 maps to 0.0 .. 0.7
            float v = progress * 2 * 0.7f / 100;
            // output 0.3 .. 1.0
            return 0.3f + v;
        }
    }

    private void applySpeedProgress(int progress) {
        // The speed lives in the preview player and is read back from it in submitSettings.
        gifPreviewPlayer.setPlaybackSpeed(progressToSpeed(progress));
    }

    /**
     * Bound to the cancel button by the generated view binding.
     */
    @OnClick
    public void onClickCancel() {
        cancelAndFinish();
    }

    @OnClick
    public void onClickDone() {
        submitSettings();
    }

    private void startBoomerangExport() {
        // A new cache keyed by project id exists before the render starts, so onFrameReady has
        // somewhere to put frames.
        boomerangFrames = new FrameCache(project.getId(), "gif_frames_reverse_preview");

        final AdProgressDialog dialog = new AdProgressDialog(this);
        exportDialog = dialog;
        // Back and outside touches can't close the dialog; only its button or code dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The empty listener only adds the button; pressing it dismisses the dialog, and the
        // dismiss listener below cancels the render.
        dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Any dismissal cancels a render that is still set.
                if (exportTask != null) {
                    exportTask.cancel();
                }
            }
        });
        dialog.setMessage(getString(R.string.share_gif_preview_dialog_body));
        dialog.show();

        exportTask = new GifRenderer(this, new GifRenderer.Listener() {
            @Override
            public void onFinished(String gifName) {
                dialog.dismiss();

                File file = new File(gifName);
                // The rendered GIF is not kept; the preview plays from the frames collected in
                // onFrameReady.
                file.delete();

                // The preview's frame range is set to the trim handles as they are when the render
                // ends.
                gifPreviewPlayer.setFrameRange(trimView.getStartTrim(), trimView.getEndTrim());
                boomerangEnabled = true;
                gifPreviewPlayer.setBoomerangMode(true);

                boomerangSwitchButton.setActivated(true);

                // Clearing exportTask re-enables the boomerang button.
                exportTask = null;
            }

            @Override
            public void onEncodeProgress(int encodeProgress) {
                if (boomerangFrames != null) {
                    boomerangFrames.setEncodeProgress(encodeProgress);
                }
            }
            @Override
            public void onPreviewProgress(int previewProgress) {
                dialog.setProgress(previewProgress);
            }
            @Override
            public void onFrameReady(Bitmap bitmap) {
                // append frame
                if (boomerangFrames != null) {
                    boomerangFrames.addFrame(bitmap);
                }
            }

            @Override
            public void onCancelled() {
                dialog.dismiss();

                boomerangEnabled = false;
                if (gifPreviewPlayer != null) {
                    gifPreviewPlayer.setBoomerangMode(false);
                }

                // Releasing and nulling the cache makes the next toggle start a fresh render.
                if (boomerangFrames != null) {
                    boomerangFrames.release();
                }
                boomerangFrames = null;
                exportTask = null;
            }
        });

        // preview is rendered at 3/4 of the output size
        int previewWidth = (int)(videoWidth * 0.75f);
        // For 1280x720 this gives 960x540; the int cast truncates, so a width of 1366 gives 1024.
        int previewHeight = (int)(videoHeight * 0.75f);

        exportTask.start(project, previewWidth, previewHeight, 5, filter, filterStrength, theme, -1, -1);
    }

    private void submitSettings() {
        gifPreviewPlayer.pausePlayback();

        // Trim values are taken from the handles at the moment Done is pressed.
        startTrim = trimView.getStartTrim();
        endTrim = trimView.getEndTrim();

        ExportSettings settings = new ExportSettings();
        settings.startTrim = startTrim;
        settings.endTrim = endTrim;
        settings.frameStep = frameStep;
        settings.playbackSpeed = gifPreviewPlayer.getPlaybackSpeed();
        clip.getFile();
        // Reflects whether boomerang mode is on now, not the class default of true.
        settings.boomerang = boomerangEnabled;

        finishWithSettings(settings);
    }

    private void cancelAndFinish() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void finishWithSettings(ExportSettings settings) {
        Intent intent = new Intent();
        // The caller reads the result under key_gifsettings.
        intent.putExtra("key_gifsettings", settings);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}

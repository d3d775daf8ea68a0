/*
 * Plays the active video project in a full-screen player with a control bar for seeking. The
 * player is created on the first onResume and reused afterwards, paused in onPause and resumed in
 * onResume. While playback runs, the bar is hidden and the screen kept on. When playback stops,
 * the bar shows the position on the seek bar and the elapsed and remaining time, and releasing the
 * seek bar jumps to that percentage. attachPlayer is static and takes everything it needs as
 * parameters.
 */
package com.pribelio.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.ui.player.VideoPlayerView;

import unnamed.AudioTrackEditor;
import unnamed.Logger;
import unnamed.SubtitleEditor;
import unnamed.TimeFormatter;

public class PlayVideoActivity extends VideoBaseActivity
        implements VideoPlayerView.PlayerEventListener {

    @BindView(R.id.play_video_player_container)
    ViewGroup playerContainer;

    @BindView(R.id.fullscreen_bar_layout)
    View fullscreenBarLayout;

    @BindView(R.id.fullscreen_bar_duration_seek_bar)
    SeekBar fullscreenSeekBar;

    @BindView(R.id.fullscreen_bar_time_left_text_view)
    TextView fullscreenTimeLeftTextView;

    @BindView(R.id.fullscreen_bar_time_right_text_view)
    TextView fullscreenTimeRightTextView;

    private VideoProject project;
    /**
     * Null until the first onResume calls createPlayer.
     */
    private VideoPlayerView player;

    public static Intent createIntent(Context context) {
        return new Intent(context, PlayVideoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("Open Play Video page");
        setContentView(R.layout.activity_play_video);
        ButterKnife.bind(this);
        loadProject();
        setupFullscreenSeekBar();
    }

    private void setupFullscreenSeekBar() {
        fullscreenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens only when the finger is lifted, not while dragging; the progress
                // is passed as a percentage.
                if (player != null) {
                    int percent = seekBar.getProgress();
                    player.setPositionInPercentage(percent, false);
                    fullscreenSeekBar.setProgress(percent);
                    updateTimeLabels();
                }
            }
        });
    }

    private void loadProject() {
        project = VideoProjectScope.getInstance().getActiveProject(this);
        // Without an active project the error is reported and the screen closes before any
        // subtitle handling.
        if (project == null) {
            Logger.report(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
            finish();
            return;
        }
        // An empty project shows a message whose button finishes the screen; loading continues in
        // the meantime.
        if (project.getClipList().isEmpty()) {
            Logger.debug("project is empty");
            DialogHelper.showMessage(this, R.string.msg_project_is_empty, (dialog, which) -> finish());
        }
        SubtitleEditor.deleteEmptySubtitles(project);
    }

    private void updateTimeLabels() {
        if (player != null) {
            fullscreenTimeLeftTextView.setText(TimeFormatter.formatTime(player.getAbsoluteCurrentTime()));
            // The right label shows the remaining time: a duration of 60000 with a current time of
            // 15000 gives 45000.
            fullscreenTimeRightTextView.setText(TimeFormatter.formatTime(project.getDuration() - player.getAbsoluteCurrentTime()));
        }
    }

    protected void createPlayer() {
        player = new VideoPlayerView(this);
        attachPlayer(player, playerContainer, project, this, null);
        // Posted so updateOrientation runs after the current UI message, with the player already
        // in the container.
        playerContainer.post(() -> player.updateOrientation());
    }

    /**
     * Loads the project into the new player, which then plays at once, reports to listener and
     * takes the project's music once initialized (onPrepared, if given, runs when it is prepared),
     * and puts it alone into the container.
     */
    public static void attachPlayer(final VideoPlayerView player, ViewGroup playerContainer,
                                    final VideoProject project, VideoPlayerView.PlayerEventListener listener,
                                    final Runnable onPrepared) {
        player.loadProject(project);
        player.setGlPlayerListener(listener);
        player.setAutoPlay(true);
        player.setVideoPlayerViewListener(new VideoPlayerView.PlayerStateListener() {
            @Override
            public void onPlayerInitialized() {
                player.setSortedMusicList(AudioTrackEditor.loadAudioList(project));
            }

            @Override
            public void onPlayerPrepared() {
                if (onPrepared != null) {
                    onPrepared.run();
                }
            }
        });
        // Removing earlier views keeps exactly one player in the container; every listener is set
        // before attachPlayer is called.
        playerContainer.removeAllViews();
        playerContainer.addView(player);
        player.attachPlayer();
    }

    @Override
    public void onTimeUpdate(int position) {
        // Called on each time update; adding the flag again has no further effect, and the bar
        // stays hidden while playing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fullscreenBarLayout.setVisibility(View.GONE);
    }

    @OnClick
    public void onDoneClicked() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume creates and attaches the player; later resumes continue the existing
        // one.
        if (player == null) {
            createPlayer();
        } else {
            player.resume();
        }
    }

    @Override
    public void onPositionChanged(int position, int duration, boolean requestFocus) {
    }

    @Override
    public void onClipChanged(int position) {
    }

    @Override
    public void onPlaybackStopped() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The bar is synced to where playback stopped before it is shown.
        fullscreenSeekBar.setProgress(player.getAbsolutePercentTime());
        updateTimeLabels();
        fullscreenBarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlaybackCompleted() {
    }

    @Override
    public void onSurfacePrepared() {
    }
}

/*
 * Controls the volume of one audio clip on a media player passed in by the caller, fading in from
 * the clip's start offset and out toward its adjusted end. playAt or resume attaches the player,
 * prepares the source, sets the starting volume, seeks and starts playback. scheduleVolumeUpdates
 * then posts Handler runnables that recompute the volume from the current position. pause, stop
 * and release cancel those runnables. position is kept so that resume can seek back to it, and
 * playerId lets playAt skip preparing again a player that already holds this clip.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;

import com.pribelio.app.entity.AudioData;

/**
 * Plays one AudioData through a MediaPlayerWithId supplied by the caller, ramping volume over
 * fadeDurationMs at the clip's start and end and rechecking it every 100 ms.
 */
public class VolumeFadePlayer {

  private final Context context;
  /**
   * Fade length in ms; scheduleVolumeUpdates can shrink it to half of a short clip, and the new
   * value persists for later calls.
   */
  private int fadeDurationMs = 2000;
  private final AudioData audio;
  private MediaPlayerWithId player;
  private boolean fadeInDone;
  private boolean paused;
  private int playerId = -1;
  private int position;
  /**
   * Callbacks run on the looper of the thread that constructed this object.
   */
  private Handler handler = new Handler();
  /**
   * Combined updater used only when a clip is too short for separate fades; it reposts every 100
   * ms until removed.
   */
  private Runnable volumeUpdater = new Runnable() {
    @Override
    public void run() {
      position = player.getCurrentPosition();
      float volume = computeVolume();
      player.setVolume(volume, volume);
      handler.postDelayed(this, 100);
    }
  };

  /**
   * Reposts itself every 100 ms until fadeInVolume reports that the fade-in window has passed.
   */
  private Runnable fadeInUpdater = new Runnable() {
    @Override
    public void run() {
      fadeInDone = false;

      applyFadeInVolume();
      if (!fadeInDone) {
        handler.postDelayed(this, 100);
      } else {
        Logger.debug("Fade In VolumeUpdater STOPPED");
      }
    }
  };

  /**
   * Runs every 100 ms until cancelled; before the fade-out window begins, fadeOutVolume yields
   * full volume times the scalar.
   */
  private Runnable fadeOutUpdater = new Runnable() {
    @Override
    public void run() {
      applyFadeOutVolume();
      handler.postDelayed(this, 100);
    }
  };

  public VolumeFadePlayer(Context context, AudioData audio, int position) {
    this.context = context.getApplicationContext();
    this.audio = audio;
    this.position = clampStartPosition(position);
  }

  /**
   * Volume is 1 outside the fades and a linear ramp inside them, and fade-out overrides fade-in
   * when both apply. E.g. with a 2000 ms fade, offsetStart 1000 and position 1500 give 0.25, which
   * is then multiplied by the scalar.
   */
  private float computeVolume() {
    float volume = 1f;
    float volumeScalar = audio.getVolumeScalar();

    if (audio.isFadeIn()) {
      long fadeInTime = position - audio.getOffsetStart();
      if (fadeInTime <= fadeDurationMs) {
        volume = fadeInTime / (float) fadeDurationMs;
      }
    }

    if (audio.isFadeOut()) {
      int fadeOutTime = audio.getAdjustedOffsetEnd() - position;
      if (fadeOutTime <= fadeDurationMs) {
        volume = fadeOutTime / (float) fadeDurationMs;
      }
    }

    volume *= volumeScalar;

    return volume;
  }

  /**
   * Same fade-in ramp as computeVolume, and it sets fadeInDone once the position is past the
   * window.
   */
  private float fadeInVolume() {
    float volume = 1f;
    float volumeScalar = audio.getVolumeScalar();
    long fadeInTime = position - audio.getOffsetStart();
    if (fadeInTime <= fadeDurationMs) {
      volume = fadeInTime / (float) fadeDurationMs;
    } else {
      fadeInDone = true;
    }
    volume *= volumeScalar;

    return volume;
  }

  private float fadeOutVolume() {
    float volume = 1f;
    float volumeScalar = audio.getVolumeScalar();

    // E.g. adjusted end 10000, position 9000 and a 2000 ms fade give 0.5.
    int fadeOutTime = audio.getAdjustedOffsetEnd() - position;
    if (fadeOutTime <= fadeDurationMs) {
      volume = fadeOutTime / (float) fadeDurationMs;
    }

    volume *= volumeScalar;

    return volume;
  }

  private void prepareSource() throws Exception {
    if (audio.isFromAssets()) {
      // An asset is opened as a descriptor range; the finally block closes the descriptor even if
      // setDataSource throws.
      AssetFileDescriptor fileDescriptor = context.getAssets().openFd(audio.getFile());
      try {
        player.setDataSource(
            fileDescriptor.getFileDescriptor(),
            fileDescriptor.getStartOffset(),
            fileDescriptor.getLength()
        );
      } finally {
        fileDescriptor.close();
      }
    } else {
      player.setDataSource(audio.getFile());
    }

    // prepare is synchronous, so playAt and resume block until the source is ready.
    player.prepare();
  }

  private void applyFadeInVolume() {
    position = player.getCurrentPosition();
    float v = fadeInVolume();
    player.setVolume(v, v);
  }

  private void applyFadeOutVolume() {
    position = player.getCurrentPosition();
    float v = fadeOutVolume();
    player.setVolume(v, v);
  }

  private void scheduleVolumeUpdates() {
    position = player.getCurrentPosition();
    // With both fades on, a clip no longer than (fade + 100) × 2 ms uses one combined updater with
    // halved fades: a 2000 ms fade gives a 4200 ms threshold, so a 3000 ms clip gets 1500 ms
    // fades.
    if (audio.isFadeIn() && audio.isFadeOut()) {
      int duration = audio.getDuration();
      int gap = 100;
      int delta = (fadeDurationMs + gap) * 2;
      if (duration <= delta) {
        fadeDurationMs = duration / 2;
        // start volume updater for both fadeIn and fadeOut
        handler.post(volumeUpdater);
        return;
      }
    }

    if (audio.isFadeIn()) {
      // start fadeIn volume updater only if player is still fading in
      if (position - audio.getOffsetStart() < fadeDurationMs - 100) {
        handler.post(fadeInUpdater);
      }
    }

    if (audio.isFadeOut()) {
      // Delay until the fade-out window opens, e.g. end 10000, fade 2000 and position 3000 give
      // 5000, posted at 5100 ms; within 100 ms of the window the updater starts at once.
      int overlayStart = audio.getAdjustedOffsetEnd() - fadeDurationMs;
      overlayStart -= position;

      if (overlayStart > 100) {
        handler.postDelayed(fadeOutUpdater, overlayStart + 100);
      } else {
        handler.post(fadeOutUpdater);
      }
    }
  }

  private void stopVolumeUpdaters() {
    Logger.debug("Stop all volume updaters");

    handler.removeCallbacks(volumeUpdater);
    handler.removeCallbacks(fadeInUpdater);
    handler.removeCallbacks(fadeOutUpdater);
  }

  /**
   * Resetting the player and clearing playerId make the next playAt prepare the source again.
   */
  public void stop() {
    stopVolumeUpdaters();
    if (player != null) {
      player.pause();
      player.reset();
    }
    playerId = -1;
  }

  public AudioData getAudio() {
    return audio;
  }

  public void setAudio(AudioData audio) {
  }

  public MediaPlayerWithId getPlayer() {
    return player;
  }

  public int getPlayerId() {
    return playerId;
  }

  public boolean isPaused() {
    return paused;
  }

  public void pause() {
    // position keeps the value last sampled by an updater, or set by playAt, for resume to seek
    // to.
    paused = true;
    stopVolumeUpdaters();
    if (player != null && player.isPlaying()) {
      player.pause();
    }
  }

  /**
   * Clips shorter than 300 ms always start from 0.
   */
  private int clampStartPosition(int position) {
    if (audio != null) {
      int duration = audio.getDuration();
      if (duration < 300) {
        return 0;
      }
    }

    return position;
  }

  public void release() {
    Logger.debug("free player for audio: %s", audio);
    stopVolumeUpdaters();
    // Drops the player reference without pausing or resetting it.
    player = null;
  }

  public void playAt(int position, MediaPlayerWithId player) {
    paused = false;

    this.position = clampStartPosition(position);
    try {
      this.player = player;
      // The source is prepared only when a player with a different id arrives; the same id keeps
      // the loaded source and only seeks.
      if (playerId != player.getId()) {
        playerId = player.getId();
        prepareSource();
      }

      // The volume is set before start so that playback begins at the faded level.
      float volume = computeVolume();
      this.player.setVolume(volume, volume);
      this.player.seekTo(this.position);
      this.player.start();

      scheduleVolumeUpdates();
    } catch (Exception e) {
      Logger.log(e);
      ErrorReporter.getInstance().report(e, VolumeFadePlayer.class.getSimpleName());
    }
  }

  public void resume(MediaPlayerWithId player) {
    try {
      // Unlike playAt, resume always prepares the source and seeks to the saved position.
      this.player = player;
      playerId = player.getId();
      prepareSource();

      float volume = computeVolume();
      this.player.setVolume(volume, volume);
      this.player.seekTo(position);
      this.player.start();

      scheduleVolumeUpdates();
    } catch (Exception e) {
      Logger.log(e);
      ErrorReporter.getInstance().report(e, VolumeFadePlayer.class.getSimpleName());
    }
  }
}

package com.pribelio.app.ui.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import unnamed.MediaPlayerWrapper;

/**
 * The clock of the clip that VideoPlayback is playing. A clip with a media file runs on its
 * MediaPlayerWrapper; a clip without one (a transition) runs on the system clock for its duration.
 * Either way the controller knows the position, whether a seek is still under way and the last
 * position sought, whether the clip has played to its end, and whether it loops.
 */
public class PlayerController {
    private MediaPlayerWrapper mediaPlayer;
    private int duration;
    private boolean looping;
    private volatile boolean completed;
    private volatile boolean seeking;
    private volatile int lastSeekPosition;
    private MediaPlayer.OnCompletionListener completionListener;

    /** Clock of a clip without media: position at clockStart, and whether it runs. */
    private int clockPosition;
    private long clockStart;
    private boolean clockRunning;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clockEnd = new Runnable() {
        @Override
        public void run() {
            onClockEnd();
        }
    };

    public PlayerController() {
    }

    /**
     * Makes the controller run the given player, or the clock when mediaPlayer is null, for a clip
     * of duration milliseconds. The state of the previous clip is cleared.
     */
    public void attach(MediaPlayerWrapper mediaPlayer, int duration) {
        stopClock();
        this.mediaPlayer = mediaPlayer;
        this.duration = duration;
        clockPosition = 0;
        completed = false;
        seeking = false;
        lastSeekPosition = 0;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    /**
     * Told when a clip without media reaches its end and does not loop; clips with media report
     * through their own player.
     */
    public void setCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public boolean hasMedia() {
        return mediaPlayer != null;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public boolean isLooping() {
        return looping;
    }

    public boolean isSeeking() {
        return seeking;
    }

    public int getLastSeekPosition() {
        return lastSeekPosition;
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return duration;
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        if (clockRunning) {
            return (int) Math.min(duration, clockPosition + SystemClock.uptimeMillis() - clockStart);
        }
        return clockPosition;
    }

    public boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return clockRunning;
    }

    /**
     * Starting a completed clip starts it from the beginning.
     */
    public void start() {
        if (completed) {
            seekTo(0);
        }
        completed = false;
        if (mediaPlayer != null) {
            mediaPlayer.start();
        } else if (!clockRunning) {
            clockRunning = true;
            clockStart = SystemClock.uptimeMillis();
            handler.postDelayed(clockEnd, Math.max(0, duration - clockPosition));
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        } else {
            clockPosition = getCurrentPosition();
            stopClock();
        }
    }

    /**
     * The seek counts as under way until the player reports it done (see onSeekComplete); the
     * clock seeks at once.
     */
    public void seekTo(int position) {
        lastSeekPosition = position;
        completed = false;
        if (mediaPlayer != null) {
            seeking = true;
            mediaPlayer.seekTo(position);
        } else {
            boolean running = clockRunning;
            stopClock();
            clockPosition = Math.max(0, Math.min(duration, position));
            if (running) {
                start();
            }
        }
    }

    /**
     * The clip will play again from its start: the completed mark and any seek state are cleared,
     * and a clock goes back to 0.
     */
    public void restart() {
        completed = false;
        seeking = false;
        if (mediaPlayer == null) {
            stopClock();
            clockPosition = 0;
        }
    }

    /**
     * Brings the controller in line after a clip was loaded: the looping setting is applied to
     * the current player again and a finished seek no longer counts as under way.
     */
    public void refresh() {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
            if (seeking && Math.abs(mediaPlayer.getCurrentPosition() - lastSeekPosition) < 50) {
                seeking = false;
            }
        }
    }

    public void onSeekComplete() {
        seeking = false;
    }

    public void onCompletion() {
        completed = true;
    }

    /**
     * Stops the clock; a player is left to its owner.
     */
    public void release() {
        stopClock();
        mediaPlayer = null;
    }

    private void stopClock() {
        handler.removeCallbacks(clockEnd);
        clockRunning = false;
    }

    private void onClockEnd() {
        if (!clockRunning) {
            return;
        }
        if (looping) {
            clockPosition = 0;
            clockStart = SystemClock.uptimeMillis();
            handler.postDelayed(clockEnd, duration);
            return;
        }
        stopClock();
        clockPosition = duration;
        completed = true;
        if (completionListener != null) {
            completionListener.onCompletion(null);
        }
    }
}

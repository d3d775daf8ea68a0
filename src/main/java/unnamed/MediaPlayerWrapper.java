/*
 * Wraps an Android MediaPlayer and tracks its lifecycle in a State field, so each call can be
 * checked against that state before it reaches the player. Calls that don't fit the current state
 * are handled in one of two ways: start, pause, the seeks, setVolume and setLooping only log them,
 * while prepare, prepareAsync and setDataSource throw a RuntimeException. The state changes
 * through the public methods and through internal listeners registered on the player. Each
 * internal listener updates the state first and then forwards to the client's listener, if one is
 * set. The usual order is setDataSource from IDLE, then prepare or prepareAsync, then start, pause
 * and seek; reset returns the wrapper to IDLE.
 */
package unnamed;

import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.EnumSet;

public class MediaPlayerWrapper {

    /**
     * Each value names a MediaPlayer lifecycle stage. The state field changes only through
     * setCurrentState.
     */
    public enum State {
        IDLE,
        ERROR,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        STOPPED,
        PLAYBACK_COMPLETED,
        PAUSED
    }
    private String logTag = "MediaPlayerWrapper";
    /**
     * Synchronized on this wrapper, as are reset, pause and both seek methods. Every transition is
     * logged.
     */
    private synchronized void setCurrentState(State state) {
        Log.d(logTag, "setCurrentState: " + state);
        this.state = state;
    }

    private MediaPlayer player;
    private State state;


    /**
     * The suffix is appended after this() has already logged the IDLE transition, so that first
     * log line still uses the plain tag.
     */
    public MediaPlayerWrapper(String logTagSuffix) {

        this();
        logTag += logTagSuffix;
    }

    /**
     * The player is asked only in states where a duration exists. Every other state, including
     * IDLE, INITIALIZED, PREPARING and ERROR, returns 100.
     */
    public int getDuration(){
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.PLAYBACK_COMPLETED).
                contains(state)) {
            return player.getDuration();
        }else{
            return 100;
        }
    }

    public MediaPlayerWrapper(){
        // The info listener is built here but never registered with the player
        new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.d(logTag, "on info");
                if (infoListener != null) {
                    infoListener.onInfo(mp, what, extra);
                }
                return false;
            }
        };
        // Field initializers run before the constructor body, so internalPreparedListener is
        // already set here. PREPARING therefore moves to PREPARED even if the client never calls
        // setOnPreparedListener.
        player = new MediaPlayer();
        player.setOnPreparedListener(internalPreparedListener);
        setCurrentState(State.IDLE);
    }

    /**
     * The tracked state is left unchanged, so getState still reports the last value after release.
     */
    public void release(){
        Log.d(logTag, "release()");
        player.release();
    }

    /**
     * Moves to IDLE from any state, including ERROR. Both setDataSource methods work only
     * from IDLE.
     */
    public synchronized void reset() {
        Log.d(logTag, "reset() [state=" + state + "]");
        player.reset();
        setCurrentState(State.IDLE);
    }

    /**
     * Accepted in PREPARED, STARTED, PAUSED and PLAYBACK_COMPLETED. In any other state, including
     * PREPARING, the call is only logged and the player is not touched.
     */
    public void start(){
        Log.d(logTag,"start() [state=" + state + "]");
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED).contains(state)) {
            player.start();
            setCurrentState(State.STARTED);
        }else{
            Log.e(logTag,"Error! start() in the state " + state);
        }
    }

    /**
     * Accepts the same states as start but never changes the tracked state. A rejected seek is
     * only logged.
     */
    public synchronized void seekToClosest(int msecClosest) {
        Log.d(logTag, "seekToClosest() " + msecClosest + " [state=" + state + "]");
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED).contains(state)) {
            // On API 26 and later this goes to the frame closest to msecClosest. Older
            // versions use the default seek.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                player.seekTo(msecClosest,MediaPlayer.SEEK_CLOSEST);
            }else {
                player.seekTo(msecClosest);
            }
        }else {
            Log.e(logTag, "Error! seekToClosest() in the state " + state);
        }
    }


    /**
     * Returns the tracked value, which changes only through this wrapper's methods and listeners,
     * never by polling the player.
     */
    public State getState(){
        Log.d(logTag,"getState()");
        return state;
    }


    /**
     * Only ERROR is screened out. In every other tracked state the player itself is asked.
     */
    public boolean isPlaying() {
        if (state != State.ERROR) {
            return player.isPlaying();
        }else {
            Log.e(logTag, "Error! isPlaying() in the state " + state);
            return false;
        }
    }

    /**
     * Returns true and sets PAUSED when accepted, including from PLAYBACK_COMPLETED. Otherwise it
     * logs and returns false.
     */
    public synchronized boolean pause() {
        Log.d(logTag,"pause() [state=" + state + "]");
        if (EnumSet.of(State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED).contains(state)) {
            player.pause();
            setCurrentState(State.PAUSED);
            return  true;
        } else {
            Log.e(logTag, "Error! pause() in the state " + state);
            return false;
        }
    }

    /**
     * Blocks until the player is prepared. Unlike start, a wrong state throws here.
     */
    public void prepare() throws IOException {
        Log.d(logTag,"prepare() [state=" + state + "]");
        // Only INITIALIZED and STOPPED are accepted, so calling prepare again once PREPARED
        // throws.
        if (EnumSet.of(State.INITIALIZED, State.STOPPED).contains(state)) {
            // player.prepare() blocks, so PREPARED is set only after it returns. If it throws
            // IOException, the state stays unchanged.
            player.prepare();
            setCurrentState(State.PREPARED);
        }else{
            throw new RuntimeException();
        }
    }

    /**
     * The state stays PREPARING until internalPreparedListener sets PREPARED.
     */
    public void prepareAsync() {
        Log.d(logTag,"prepareAsync() [state=" + state + "]");
        if (EnumSet.of(State.INITIALIZED, State.STOPPED).contains(state)) {
            player.prepareAsync();
            setCurrentState(State.PREPARING);
        }else{
            throw new RuntimeException();
        }
    }

    public void setDataSource(String path) {
        Log.d(logTag,"setDataSource() [state=" + state + "]");
        if (state == State.IDLE) {
            try{
                // The state moves to INITIALIZED only if the player accepts the path. Each failure
                // is reported and printed, and the state then stays IDLE.
                player.setDataSource(path);
                setCurrentState(State.INITIALIZED);
            }
            catch(IllegalArgumentException e){
                ErrorReporter.getInstance().report(e,MediaPlayerWrapper.class.getSimpleName());
                e.printStackTrace();
            }
            catch(IllegalStateException e){
                ErrorReporter.getInstance().report(e,MediaPlayerWrapper.class.getSimpleName());
                e.printStackTrace();
            }
            catch(IOException e){
                ErrorReporter.getInstance().report(e,MediaPlayerWrapper.class.getSimpleName());
                e.printStackTrace();
            }
        }
        else{
            throw new RuntimeException();
        }
    }

    /**
     * Same rules as setDataSource, for a byte range of a file descriptor.
     */
    public void setDataSource(FileDescriptor fd, long offset, long length) {
        Log.d(logTag,"setDataSource() [state=" + state + "]");
        if (state == State.IDLE) {
            try{
                player.setDataSource(fd, offset, length);
                setCurrentState(State.INITIALIZED);
            }
            catch(IllegalArgumentException e){
                ErrorReporter.getInstance().report(e,MediaPlayerWrapper.class.getSimpleName());
                e.printStackTrace();
            }
            catch(IllegalStateException e){
                ErrorReporter.getInstance().report(e,MediaPlayerWrapper.class.getSimpleName());
                e.printStackTrace();
            }
            catch(IOException e){
                ErrorReporter.getInstance().report(e,MediaPlayerWrapper.class.getSimpleName());
                e.printStackTrace();
            }
        }
        else{
            throw new RuntimeException();
        }
    }

    /**
     * Uses the player's default seek on every API level, unlike seekToClosest. The tracked state
     * is not changed.
     */
    public synchronized void seekTo(int msec) {
        Log.d(logTag, "seekTo() " + msec + " [state=" + state + "]");
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED).contains(state)) {
            player.seekTo(msec);
        }
        else {
            Log.e(logTag, "Error! seekTo() in the state " + state);
        }
    }

    /**
     * Passed straight to the player with no state check.
     */
    public void setSurface(Surface surface){
        player.setSurface(surface);
    }

    /**
     * Allowed in every state except PREPARING and ERROR. In those two states the call is only
     * logged.
     */
    public void setVolume(float v1, float v2){
        if (EnumSet.of(State.IDLE, State.INITIALIZED,State.STOPPED,State.PREPARED,State.STARTED,State.PAUSED,State.PLAYBACK_COMPLETED).contains(state)) {
            player.setVolume(v1, v2);
        }else{
            Log.e(logTag, "Error! setVolume() in the state " + state);
        }
    }

    /**
     * Accepts the same states as setVolume.
     */
    public void setLooping(boolean looping){
        if (EnumSet.of(State.IDLE, State.INITIALIZED, State.STOPPED, State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED).contains(state)) {
            player.setLooping(looping);
        } else {
            Log.e(logTag,"Error! setLooping() in the state " + state);
        }

    }

    /**
     * Returns 0 in ERROR instead of asking the player.
     */
    public int getCurrentPosition() {
        if (state != State.ERROR) {
            return player.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * The client's callback. While it is null, only the internal state update runs.
     */
    private MediaPlayer.OnPreparedListener preparedListener;
    /**
     * The internal listener is attached to the player in the constructor and again here.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
        player.setOnPreparedListener(internalPreparedListener);
    }

    private MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The tracked state moves from PREPARING to PREPARED even with no client listener set;
            // the event that follows a synchronous prepare leaves a started player as it is.
            Log.d(logTag, "on prepared [state=" + state + "]");
            if (state == State.PREPARING) {
                setCurrentState(State.PREPARED);
            }
            if (preparedListener != null) {
                preparedListener.onPrepared(mp);
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener;
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionListener = l;
        // The internal listener is always the one registered with the player. It decides whether
        // the client listener hears about the completion.
        player.setOnCompletionListener(internalCompletionListener);
    }

    private MediaPlayer.OnCompletionListener internalCompletionListener =
            new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A completion that arrives while PAUSED is dropped: the state stays PAUSED
                    // and the client listener is not called.
                    if (state == State.PAUSED) {
                        Log.d(logTag, "on completion: rejected in the State.PAUSED");
                    } else {
                        Log.d(logTag, "on completion");
                        // PLAYBACK_COMPLETED is set before the client listener runs, so a start()
                        // call made from inside that listener is accepted.
                        setCurrentState(State.PLAYBACK_COMPLETED);
                        if (completionListener != null) {
                            completionListener.onCompletion(mp);
                        }
                    }
                }
    };

    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        this.seekCompleteListener = l;
        player.setOnSeekCompleteListener(internalSeekCompleteListener);
    }

    /**
     * Only forwards the event. Finishing a seek does not change the tracked state.
     */
    private MediaPlayer.OnSeekCompleteListener internalSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            Log.d(logTag,"on seek completion");
            if(seekCompleteListener!=null){
                seekCompleteListener.onSeekComplete(mediaPlayer);
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener;
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        this.errorListener = l;
        player.setOnErrorListener(internalErrorListener);
    }

    private MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(logTag,"onError: what=" + what + " extra=" + extra);
            // ERROR is set before the client is told. From ERROR, start, pause and both seeks are
            // only logged, and reset is the way back to IDLE.
            setCurrentState(State.ERROR);
            if (errorListener != null) {
                errorListener.onError(mp, what, extra);
            }
            // Returning true stops MediaPlayer from calling the completion listener, so the
            // ERROR state is kept.
            return true;
        }
    };

    private MediaPlayer.OnInfoListener infoListener;

}

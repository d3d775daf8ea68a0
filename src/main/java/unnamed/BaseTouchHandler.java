package unnamed;

import com.pribelio.app.ui.player.PlaybackListener;
import com.pribelio.app.video.VideoView;

/**
 * Touch handling of the player's surface. It turns the gestures that ViewGestureDetector reports
 * into simpler hooks: a pointer goes down, moves, goes up, a tap, a pinch and a twist. By default
 * a tap toggles playback and the other hooks do nothing; screens that edit on the video (tilt-shift,
 * the editor's clip transform) override the hooks they need.
 */
public class BaseTouchHandler implements VideoView.GestureListener {
    protected final PlaybackListener listener;

    public BaseTouchHandler(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * A pointer went down at (x, y) in surface coordinates.
     */
    @Override
    public void onDrag(float x, float y) {
        onTouchDown(x, y);
    }

    /**
     * The last pointer went up at (x, y) in surface coordinates.
     */
    @Override
    public void onFling(float x, float y) {
        onTouchUp(x, y);
    }

    /**
     * A short touch ended: a tap.
     */
    @Override
    public void onGestureStart() {
        onSingleTap();
    }

    @Override
    public void onZoom(float scaleFactor) {
        onScale(scaleFactor);
    }

    /**
     * A single pointer moved by (deltaX, deltaY) pixels.
     */
    @Override
    public void onPan(float deltaX, float deltaY) {
    }

    /**
     * Two pointers turned by degrees since the last report.
     */
    @Override
    public void onRotate(float degrees) {
    }

    /**
     * A second pointer went down, which ends a one-finger gesture.
     */
    @Override
    public void onGestureEnd() {
    }

    public void onTouchDown(float x, float y) {
    }

    public void onTouchUp(float x, float y) {
    }

    /**
     * Two pointers moved apart (factor above 1) or together (below 1) since the last report.
     */
    public void onScale(float scaleFactor) {
    }

    public void onSingleTap() {
        if (listener != null) {
            listener.togglePlayback();
        }
    }
}

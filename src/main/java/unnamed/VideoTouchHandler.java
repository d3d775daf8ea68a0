package unnamed;

import com.pribelio.app.ui.player.PlaybackListener;

/**
 * The editor's touch handling of the player. While a subtitle is edited, one finger drags its text
 * over the video, or, starting on the text's resize-and-rotate button, scales and turns it about
 * its centre; two fingers pinch and turn it. The change is stored with the subtitle when the
 * finger lifts. Without a subtitle on the video it behaves as BaseTouchHandler.
 */
public class VideoTouchHandler extends BaseTouchHandler {
    private TextOverlayLayer layer;
    private boolean onResizeButton;
    private float lastX;
    private float lastY;

    public VideoTouchHandler(PlaybackListener listener) {
        super(listener);
    }

    @Override
    public void onTouchDown(float x, float y) {
        layer = listener.getSurfaceView().getSubtitleLayer();
        onResizeButton = layer != null && layer.getBoundingRect().contains((int) x, (int) y);
        lastX = x;
        lastY = y;
    }

    @Override
    public void onPan(float deltaX, float deltaY) {
        if (layer == null) {
            return;
        }
        if (!onResizeButton) {
            // The layer counts y upwards, the surface downwards.
            layer.translate(deltaX, -deltaY);
            return;
        }
        float centerX = layer.getX();
        float centerY = layer.getHeight() - layer.getY();
        float x = lastX + deltaX;
        float y = lastY + deltaY;
        layer.scaleText((float) (Math.hypot(x - centerX, y - centerY) / Math.hypot(lastX - centerX, lastY - centerY)));
        // Turned by the previous angle less the current one, as RotationGestureDetector reports it.
        layer.rotate((float) Math.toDegrees(Math.atan2(lastY - centerY, lastX - centerX) - Math.atan2(y - centerY, x - centerX)));
        lastX = x;
        lastY = y;
    }

    @Override
    public void onScale(float scaleFactor) {
        if (layer != null) {
            layer.scaleText(scaleFactor);
        }
    }

    @Override
    public void onRotate(float degrees) {
        if (layer != null) {
            layer.rotate(degrees);
        }
    }

    @Override
    public void onTouchUp(float x, float y) {
        if (layer != null) {
            SubtitleEditor.saveSubtitleAsync(layer.getSubtitleData());
            layer = null;
        }
    }
}

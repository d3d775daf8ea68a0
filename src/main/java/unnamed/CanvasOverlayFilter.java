/*
 * Overlay for a video project that passes its context, frame rate, output size and project
 * unchanged to ProjectOverlay and keeps no state of its own.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;

import com.pribelio.app.entity.VideoProject;

public class CanvasOverlayFilter extends ProjectOverlay {

    public CanvasOverlayFilter(Context context, float fps, int width, int height, VideoProject project) {
        super(context, fps, width, height, project);
    }

    @Override
    public void draw(Canvas canvas, long time) {

    }

    @Override
    public void update() {

    }


}

package unnamed;

import android.content.Context;

import com.f2bmp4.videoeditor.R;

/**
 * The background colours a project can put around its clips (the letterbox colour of the crop
 * screen).
 */
public class ColorPalette {

    /**
     * The colours in the order the picker shows them, read from the app's resources.
     */
    public static class ColorAdapter {
        private final int[] colors;

        public ColorAdapter(Context context) {
            colors = context.getResources().getIntArray(R.array.clip_background_colors);
        }

        public int getColorCount() {
            return colors.length;
        }

        public int getColor(int index) {
            return colors[index];
        }
    }
}

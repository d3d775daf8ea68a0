package unnamed;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;

/**
 * The transitions that can be put between two clips, and how a transition clip (a clip of type
 * {@link VideoClip#TYPE_TRANSITION}) records its kind: the codec column of a transition clip holds
 * {@link #CODEC_PREFIX} and the type's name, the way photo clips keep their camera marker there.
 */
public final class TransitionUtil {

    /** Length of a new transition in ms. */
    public static final int DEFAULT_DURATION = 1000;

    static final String CODEC_PREFIX = "transition:";

    /**
     * A kind of transition. Types with a theme id are drawn from a theme pack that has to be
     * downloaded (for every project orientation) before they can be applied; the others are built
     * in. The picker lists them in declaration order.
     */
    public enum Type {
        DISSOLVE(R.string.transition_dissolve, R.drawable.transition_dissolve, 0xFF7E57C2, null),
        FADE_BLACK(R.string.transition_fade_black, R.drawable.transition_fade_black, 0xFF424242, null),
        FADE_WHITE(R.string.transition_fade_white, R.drawable.transition_fade_white, 0xFFBDBDBD, null),
        WIPE_LEFT(R.string.transition_wipe_left, R.drawable.transition_wipe_left, 0xFF26A69A, null),
        WIPE_RIGHT(R.string.transition_wipe_right, R.drawable.transition_wipe_right, 0xFF29B6F6, null),
        LIGHT_LEAK(R.string.transition_light_leak, R.drawable.transition_light_leak, 0xFFFFA726, "light_leak"),
        FILM_BURN(R.string.transition_film_burn, R.drawable.transition_film_burn, 0xFFEF5350, "film_burn");

        /** The kind given to transition clips that record none, such as a theme's intro clip. */
        public static final Type DEFAULT = DISSOLVE;

        private final int titleRes;
        private final int iconResId;
        private final int color;
        private final String themeId;

        Type(int titleRes, int iconResId, int color, String themeId) {
            this.titleRes = titleRes;
            this.iconResId = iconResId;
            this.color = color;
            this.themeId = themeId;
        }

        /**
         * The name shown in the picker; it may hold a line break.
         */
        public int getTitleRes() {
            return titleRes;
        }

        public int getIconResId() {
            return iconResId;
        }

        /**
         * The colour of the transition's frames on the timeline.
         */
        public int getColor() {
            return color;
        }

        /**
         * The kind recorded on the clip; {@link #DEFAULT} when the clip records none or an unknown
         * one.
         */
        public static Type fromClip(VideoClip clip) {
            String codec = clip != null ? clip.getCodec() : null;
            if (codec != null && codec.startsWith(CODEC_PREFIX)) {
                String name = codec.substring(CODEC_PREFIX.length());
                for (Type type : values()) {
                    if (type.name().equals(name)) {
                        return type;
                    }
                }
            }
            return DEFAULT;
        }
    }

    private TransitionUtil() {
    }

    /**
     * The theme pack the type is drawn from, or null for a built-in type.
     */
    public static String getThemeId(Type type) {
        return type.themeId;
    }

    /**
     * Records the type on a transition clip (not saved here).
     */
    public static void setType(VideoClip clip, Type type) {
        clip.setCodec(CODEC_PREFIX + type.name());
    }

    /**
     * Whether the clip is a transition between clips or a theme's intro clip. Null gives false.
     */
    public static boolean isTransitionClip(VideoClip clip) {
        return clip != null && (clip.isTransition() || clip.isTransitionClip());
    }

    /**
     * The icon of the transition's kind.
     */
    public static int getTransitionIcon(VideoClip clip) {
        return Type.fromClip(clip).getIconResId();
    }

    /**
     * The timeline colour of the transition's kind.
     */
    public static int getColor(VideoClip clip) {
        return Type.fromClip(clip).getColor();
    }

    /**
     * Gives every transition clip of the project the picture source it is drawn over, in memory
     * only: the file, size and rotation of the clip after it, or of the clip before it when it is
     * the last. Run before the project's clips are decoded.
     */
    public static void prepare(VideoProject project) {
        VideoClip previous = null;
        VideoClip pendingTransition = null;
        for (VideoClip clip : project.getClipList()) {
            if (clip.isTransition()) {
                if (pendingTransition != null && previous != null) {
                    copySource(previous, pendingTransition);
                }
                pendingTransition = clip;
                continue;
            }
            if (pendingTransition != null) {
                copySource(clip, pendingTransition);
                pendingTransition = null;
            }
            previous = clip;
        }
        if (pendingTransition != null && previous != null) {
            copySource(previous, pendingTransition);
        }
    }

    /**
     * Copies what a transition clip is drawn over from a neighbouring clip.
     */
    static void copySource(VideoClip from, VideoClip transition) {
        transition.setFile(from.getFile());
        transition.setVideoWidth(from.getVideoWidth());
        transition.setVideoHeight(from.getVideoHeight());
        transition.setRotateAngle(from.getRotateAngle());
    }
}

package unnamed;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;

import java.util.Iterator;

/**
 * The video themes picked on the style screen. A theme other than {@link #NONE} opens the video with
 * an intro of {@link #getIntroDuration()} ms (a leading clip on which the theme's title overlay is drawn),
 * so the project's sounds and texts start that much later. The chosen theme is the {@link #getCurrent() current} one.
 * Passed between screens as a Serializable extra.
 */
public enum VideoSettings {
    NONE("None", R.drawable.theme_icon_none, false, 0),
    CLUBBY("Clubby", R.drawable.theme_icon_clubby, true, 3000),
    MUSICVIDB("Music Video", R.drawable.theme_icon_musicvidb, true, 3000),
    SPEAKER("Speaker", R.drawable.theme_icon_speaker, true, 3000);

    private static volatile VideoSettings current;

    private final String name;
    private final int iconResId;
    private final boolean pro;
    private final int introDuration;

    VideoSettings(String name, int iconResId, boolean pro, int introDuration) {
        this.name = name;
        this.iconResId = iconResId;
        this.pro = pro;
        this.introDuration = introDuration;
    }

    /** The theme in use; {@link #NONE} before one was chosen. */
    public static VideoSettings getCurrent() {
        return getInstance();
    }

    public static void setCurrent(VideoSettings theme) {
        current = theme;
    }

    /** The theme in use; {@link #NONE} before one was chosen. */
    public static VideoSettings getInstance() {
        VideoSettings theme = current;
        return theme != null ? theme : NONE;
    }


    public String getName() {
        return name;
    }

    public int getIconResId() {
        return iconResId;
    }

    public boolean isPro() {
        return pro;
    }

    /** Whether the theme adds an intro (every theme but {@link #NONE}). */
    public boolean hasIntro() {
        return introDuration > 0;
    }


    /** Length of the intro in ms; 0 for {@link #NONE}. */
    public int getIntroDuration() {
        return introDuration;
    }




    /**
     * The intro clip put before the project's first clip: a transition clip of the theme's length that
     * plays over the first clip's source and takes its frame size.
     */
    public static VideoClip createIntroClip(VideoProject project, VideoSettings theme) {
        VideoClip clip = new VideoClip();
        clip.setType(VideoClip.TYPE_TRANSITION_CLIP);
        clip.setProject(project);
        clip.setOrder(-1);
        clip.setSecondsBefore(0);
        clip.setDuration(theme.getIntroDuration());
        Iterator<VideoClip> clips = project.getClipList().iterator();
        if (clips.hasNext()) {
            VideoClip first = clips.next();
            clip.setFile(first.getFile());
            clip.setVideoWidth(first.getVideoWidth());
            clip.setVideoHeight(first.getVideoHeight());
            clip.setRotateAngle(first.getRotateAngle());
        }
        return clip;
    }

}

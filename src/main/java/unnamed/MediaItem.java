package unnamed;

/**
 * A video or photo picked in the gallery or shared into the app, to be imported as a clip. GIFs
 * are typed as VIDEOS. Items shared from other apps carry no media id (-1) and no duration (0).
 */
public class MediaItem {

    public enum MediaType {
        VIDEOS,
        PHOTOS,
        /** Both kinds; used to show every item, never as the type of one item. */
        ALL
    }

    private final int id;
    private final MediaType type;
    private final String path;
    private final int duration;
    private boolean selected;

    /**
     * @param id       the media store id
     * @param duration in ms, 0 for photos
     */
    public MediaItem(int id, MediaType type, String path, int duration) {
        this.id = id;
        this.type = type;
        this.path = path;
        this.duration = duration;
    }

    public MediaItem(MediaType type, String path) {
        this(-1, type, path, 0);
    }

    public int getId() {
        return id;
    }

    public MediaType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

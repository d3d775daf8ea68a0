package unnamed;

import android.media.MediaPlayer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A MediaPlayer that carries an id of its own, so a holder such as VolumeFadePlayer can tell whether it
 * is handed the player it already prepared or another one. Ids are unique within the process.
 */
public class MediaPlayerWithId extends MediaPlayer {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id;

    public MediaPlayerWithId() {
        super();
        id = NEXT_ID.getAndIncrement();
    }

    public int getId() {
        return id;
    }
}

package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A readable media item (a file, a content URI, an asset) whose bytes can be copied, see
 * FileUtils.writeMediaToFile.
 */
public interface MediaSource {

    /** The size in bytes, or -1 when unknown. */
    long getSize();

    /** Opens a new stream over the bytes; the caller closes it. */
    InputStream openStream() throws IOException;
}

/*
 * Adapts a DiskLruCache to Closeable and Flushable by forwarding flush and close to the
 * package-visible writer field, which must be assigned before either call.
 */
package unnamed;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public final class ClosableWriter implements Closeable, Flushable {
    DiskLruCache writer;

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}

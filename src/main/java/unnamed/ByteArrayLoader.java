package unnamed;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A generic {@link ModelLoader} for converting byte[] into data of the requested type.
 *
 * @param <Data> The type of data produced (InputStream, ByteBuffer, etc).
 */

public class ByteArrayLoader<Data> implements ModelLoader<byte[], Data> {
  /**
   * Converts the byte[] into data of the requested type.
   *
   * @param <Data> The type of data produced (ByteBuffer, InputStream, etc).
   */
  @SuppressWarnings("WeakerAccess")
  public interface ByteArrayConverter<Data> {
    /**
     * Return the converted data.
     *
     * @param model The model data.
     * @return    the data object
     */
    Data convert(byte[] model);

    /**
     * Return the class of data this converter produces.
     */
    Class<Data> getDataClass();
  }

  /**
   * The converter alone decides which data type this loader produces.
   */
  private final ByteArrayConverter<Data> decoder;

  public ByteArrayLoader(ByteArrayConverter<Data> decoder) {
    this.decoder = decoder;
  }

  @Override
  public LoadData<Data> buildLoadData(byte[] model, int width, int height, Options options) {
    // The same array reference goes to the key and to the fetcher. No copy is made here, so later
    // changes to the array affect what gets loaded.
    return new LoadData<Data>(new ObjectKey(model), new ByteArrayFetcher<Data>(model, decoder));
  }

  @Override
  public boolean handles(byte[] model) {
    // Accepts every byte array, including an empty one.
    return true;
  }

  /**
   * Factory for loading {@link InputStream}s from byte arrays.
   */
  public static class ByteArrayStreamFactory implements ModelLoaderFactory<byte[], InputStream> {
    @Override
    public ModelLoader<byte[], InputStream> build(MultiModelLoaderFactory unused) {
      return new ByteArrayLoader<InputStream>(new ByteArrayConverter<InputStream>() {
        @Override
        public InputStream convert(byte[] model) {
          // Each load gets its own stream over the shared array, so read positions never
          // interfere.
          return new ByteArrayInputStream(model);
        }

        @Override
        public Class<InputStream> getDataClass() {
          return InputStream.class;
        }
      });
    }

    @Override
    public void teardown() {
      // The factory holds no state, so there is nothing to release.
    }
  }

  /**
   * Factory for loading {@link ByteBuffer}s from byte arrays.
   */
  public static class ByteArrayBufferFactory implements ModelLoaderFactory<byte[], ByteBuffer> {
    @Override
    public ModelLoader<byte[], ByteBuffer> build(MultiModelLoaderFactory unused) {
      return new ByteArrayLoader<ByteBuffer>(new ByteArrayConverter<ByteBuffer>() {

        @Override
        public ByteBuffer convert(byte[] model) {
          // wrap shares the array instead of copying it, so writes to either one show through the
          // other.
          return ByteBuffer.wrap(model);
        }

        @Override
        public Class<ByteBuffer> getDataClass() {
          return ByteBuffer.class;
        }
      });
    }

    @Override
    public void teardown() {
      // The factory holds no state, so there is nothing to release.
    }
  }

  private static class ByteArrayFetcher<Data> implements DataFetcher<Data> {
    private final byte[] bytes;
    private final ByteArrayConverter<Data> converter;

    ByteArrayFetcher(byte[] bytes, ByteArrayConverter<Data> converter) {
      this.bytes = bytes;
      this.converter = converter;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Data> callback) {
      // Conversion runs synchronously on the calling thread. Nothing is held open, which is why
      // cleanup and cancel have nothing to do.
      callback.onDataReady(converter.convert(bytes));
    }

    @Override
    public void cleanup() {
      // Do nothing.
    }

    @Override
    public void cancel() {
      // Do nothing.
    }

    @Override
    public Class<Data> getDataClass() {
      return converter.getDataClass();
    }

    @Override
    public DataSource getDataSource() {
      // The bytes are already in memory, so the data is reported as local.
      return DataSource.LOCAL;
    }
  }
}

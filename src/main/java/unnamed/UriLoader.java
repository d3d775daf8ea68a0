/*
 * Plugs into Glide's model loading so that Uris with file, android.resource or content schemes are
 * read through a ContentResolver. Each nested factory is both the ModelLoaderFactory that Glide
 * asks for a loader and the DataFetcherFactory that loader uses, so build hands the factory itself
 * to a new UriLoader. At load time, handles filters by scheme, and buildLoadData pairs a cache key
 * from the Uri with a fetcher for the factory's data type: InputStream, ParcelFileDescriptor or
 * AssetFileDescriptor.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.AssetFileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.StreamLocalUriFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads resources from {@link Uri}s.
 *
 * @param <Data> The type of data that will be returned for the resource
 *               (InputStream, AssetFileDescriptor etc).
 */
public class UriLoader<Data> implements ModelLoader<Uri, Data> {
  /**
   * Schemes are matched exactly as getScheme returns them, so handles rejects a Uri with no scheme
   * or with a scheme such as http.
   */
  private static final Set<String> SUPPORTED_SCHEMES =
      Collections.unmodifiableSet(
          new HashSet<String>(Arrays.asList(
              ContentResolver.SCHEME_FILE,
              ContentResolver.SCHEME_ANDROID_RESOURCE,
              ContentResolver.SCHEME_CONTENT)));
  private final DataFetcherFactory<Data> fetcherFactory;

  public UriLoader(DataFetcherFactory<Data> fetcherFactory) {
    this.fetcherFactory = fetcherFactory;
  }

  @Override
  public LoadData<Data> buildLoadData(Uri uri, int width, int height, Options options) {
    // Width, height and options do not enter the key, so the same Uri gives equal keys whatever
    // size is requested.
    return new LoadData<>(new ObjectKey(uri), fetcherFactory.buildFetcher(uri));
  }

  @Override
  public boolean handles(Uri uri) {
    return SUPPORTED_SCHEMES.contains(uri.getScheme());
  }

  /**
   * Decides which fetcher serves each data type; buildLoadData calls it once per load.
   */
  public interface DataFetcherFactory<Data> {
    DataFetcher<Data> buildFetcher(Uri uri);
  }

  public static class StreamFactory implements ModelLoaderFactory<Uri, InputStream>,
      DataFetcherFactory<InputStream> {
    private final ContentResolver resolver;

    public StreamFactory(ContentResolver resolver) {
      this.resolver = resolver;
    }

    @Override
    public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
      // Returns a new UriLoader backed by this factory, so the fetchers it builds use this
      // resolver.
      return new UriLoader<>(this);
    }
    @Override
    public DataFetcher<InputStream> buildFetcher(Uri uri) {
      // Glide opens the stream through the resolver when it runs the fetcher, not when the fetcher
      // is built here.
      return new StreamLocalUriFetcher(resolver, uri);
    }

    @Override
    public void teardown() {
      // Nothing to release: the factory holds only the resolver.
    }
  }

  /**
   * Factory for loading {@link ParcelFileDescriptor}s from {@link Uri}s.
   */
  public static class ParcelFileDescriptorFactory
      implements ModelLoaderFactory<Uri, ParcelFileDescriptor>,
      DataFetcherFactory<ParcelFileDescriptor> {
    private final ContentResolver resolver;

    public ParcelFileDescriptorFactory(ContentResolver resolver) {
      this.resolver = resolver;
    }

    @Override
    public ModelLoader<Uri, ParcelFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
      return new UriLoader<>(this);
    }

    @Override
    public DataFetcher<ParcelFileDescriptor> buildFetcher(Uri uri) {
      return new FileDescriptorLocalUriFetcher(resolver, uri);
    }

    @Override
    public void teardown() {
      // Nothing to release: the factory holds only the resolver.
    }
  }

  /**
   * Factory for loading {@link AssetFileDescriptor}s from {@link Uri}s.
   */
  public static final class AssetFileDescriptorFactory
      implements ModelLoaderFactory<Uri, AssetFileDescriptor>,
      DataFetcherFactory<AssetFileDescriptor> {
    private final ContentResolver resolver;

    public AssetFileDescriptorFactory(ContentResolver resolver) {
      this.resolver = resolver;
    }

    @Override
    public ModelLoader<Uri, AssetFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
      return new UriLoader<>(this);
    }

    @Override
    public DataFetcher<AssetFileDescriptor> buildFetcher(Uri uri) {
      return new AssetFileDescriptorLocalUriFetcher(resolver, uri);
    }

    @Override
    public void teardown() {
      // Nothing to release: the factory holds only the resolver.
    }
  }

}

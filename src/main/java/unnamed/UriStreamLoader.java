package unnamed;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.Options;

import java.io.InputStream;

/**
 * A {@link ModelLoader} that loads {@link InputStream}s for {@link Uri}s when the requested
 * size is valid and the default frame (-1) is requested.
 */
public class UriStreamLoader implements ModelLoader<Uri, InputStream> {
  private final Context appContext;

  public UriStreamLoader(Context context) {
    // Only the application context is kept, so the loader never holds an activity alive.
    this.appContext = context.getApplicationContext();
  }

  @Override
  public LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
    // Returning null means this loader declines the request, leaving it to other loaders for the
    // same model.
    if (UriSupport.isValidSize(width, height) && hasUnknownSize(options)) {
      return new LoadData<InputStream>(new SourceFetcher(uri), StreamOpener.createFetcher(appContext, uri));
    }
    return null;
  }

  private boolean hasUnknownSize(Options options) {
    Long result = options.get(com.bumptech.glide.load.resource.bitmap.a0.d);
    // An absent option counts as false. Only an explicit -1 qualifies.
    return result != null && result.longValue() == -1L;
  }

  @Override
  public boolean handles(Uri model) {
    return UriSupport.isSupported(model);
  }

  /**
   * Factory for loading {@link InputStream}s from {@link Uri}s using available context.
   */
  public static class UriStreamLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {
    private final Context context;

    public UriStreamLoaderFactory(Context context) {
      this.context = context;
    }

    @Override
    public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
      return new UriStreamLoader(context);
    }
  }
}

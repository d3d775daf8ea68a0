package unnamed;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.signature.ObjectKey;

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
    if (MediaStoreUtil.isThumbnailSize(width, height) && hasUnknownSize(options)) {
      return new LoadData<InputStream>(new ObjectKey(uri), ThumbFetcher.buildVideoFetcher(appContext, uri));
    }
    return null;
  }

  private boolean hasUnknownSize(Options options) {
    Long result = options.get(VideoDecoder.TARGET_FRAME);
    // An absent option counts as false. Only an explicit -1 qualifies.
    return result != null && result.longValue() == -1L;
  }

  @Override
  public boolean handles(Uri model) {
    return MediaStoreUtil.isMediaStoreVideoUri(model);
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

    @Override
    public void teardown() {
      // Nothing to release: the factory holds only the context.
    }
  }
}

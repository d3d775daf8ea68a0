/*
 * Converts a decoded Bitmap resource into a BitmapDrawable resource by wrapping it with the
 * Resources given at construction. The conversion is deferred to a lazy drawable resource, and the
 * request options are not consulted.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.util.Preconditions;

/**
 * An {@link ResourceTranscoder} that converts {@link Bitmap}s into {@link BitmapDrawable}s.
 *
 */
public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
  private final Resources resources;

  public BitmapDrawableTranscoder(Resources resources) {
    // Null is rejected here, so a bad argument fails at construction rather than later during
    // transcoding.
    this.resources = Preconditions.checkNotNull(resources);
  }

  @Override
  public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode, Options options) {
    // No pixels are copied at this point. The returned resource builds its drawable from the
    // wrapped bitmap resource and these Resources when it is first asked for one.
    return LazyBitmapDrawableResource.obtain(resources, toTranscode);
  }
}

/*
 * Converts a decoded Glide Drawable into bytes by passing it to one of two injected transcoders.
 * Bitmap-backed drawables have their bitmap wrapped as a pooled Bitmap resource for the bitmap
 * transcoder. GIF drawables go to the GIF transcoder as the same resource, retyped. Any other
 * drawable type yields null instead of bytes.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public final class DrawableToBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
  private final BitmapPool pool;
  private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
  private final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

  public DrawableToBytesTranscoder(BitmapPool pool,
                                   ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
                                   ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
    this.pool = pool;
    this.bitmapTranscoder = bitmapTranscoder;
    this.gifTranscoder = gifTranscoder;
  }

  @Override
  public Resource<byte[]> transcode(Resource<Drawable> toTranscode, Options options) {
    Drawable drawable = toTranscode.get();
    if (drawable instanceof BitmapDrawable) {
      BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
      Bitmap bitmap = bitmapDrawable.getBitmap();
      // Wrapping the bitmap with the pool gives the bitmap transcoder a Resource of the type it
      // accepts.
      Resource<Bitmap> bitmapResource = BitmapResource.obtain(bitmap, pool);
      return bitmapTranscoder.transcode(bitmapResource, options);
    } else if (drawable instanceof GifDrawable) {
      return gifTranscoder.transcode(asGifResource(toTranscode), options);
    } else {
      return null;
    }
  }

  // Only called after the wrapped drawable was checked to be a GifDrawable.
  @SuppressWarnings("unchecked")
  private static Resource<GifDrawable> asGifResource(Resource<Drawable> toCast) {
    // Resource<Drawable> cannot be cast straight to Resource<GifDrawable>; the wildcard step lets
    // the compiler accept it, and erasure means nothing is checked at runtime.
    return (Resource<GifDrawable>) (Resource<?>) toCast;
  }
}

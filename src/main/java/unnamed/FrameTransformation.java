/*
 * Lets a bitmap transformation apply to animated GIF drawables in Glide. The first frame is
 * wrapped as a pooled bitmap resource and passed through the wrapped transformation. The result
 * and the transformation are then stored on the drawable, and the original resource is returned.
 * Equality, hashing and the disk cache key all delegate to the wrapped transformation, so
 * instances wrapping equal transformations share cache entries.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

/**
 * Applies the wrapped bitmap transformation to the first frame of a {@link GifDrawable} and
 * stores it on the drawable as its frame transformation.
 */
public class FrameTransformation implements Transformation<GifDrawable> {
    private final Transformation<Bitmap> wrappedTransformation;

    public FrameTransformation(Transformation<Bitmap> wrapped) {
        Preconditions.checkNotNull(wrapped);
        this.wrappedTransformation = wrapped;
    }

    @Override
    public Resource<GifDrawable> transform(Context context, Resource<GifDrawable> resource, int outWidth,
            int outHeight) {
        GifDrawable gifDrawable = resource.get();
        BitmapPool bitmapPool = Glide.get(context).getBitmapPool();

        Bitmap firstFrame = gifDrawable.getFirstFrame();
        Resource<Bitmap> firstFrameResource = new BitmapResource(firstFrame, bitmapPool);

        Resource<Bitmap> transformed = wrappedTransformation.transform(context, firstFrameResource, outWidth, outHeight);
        // The temporary first-frame resource goes back to the pool only when the transformation
        // produced a different resource; otherwise it is still in use as the result.
        if (!firstFrameResource.equals(transformed)) {
            firstFrameResource.recycle();
        }

        Bitmap transformedFrame = transformed.get();
        gifDrawable.setFrameTransformation(wrappedTransformation, transformedFrame);
        return resource;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FrameTransformation) {
            FrameTransformation other = (FrameTransformation) o;
            return wrappedTransformation.equals(other.wrappedTransformation);
        }
        return false;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        wrappedTransformation.updateDiskCacheKey(messageDigest);
    }

    @Override
    public int hashCode() {
        return wrappedTransformation.hashCode();
    }

}

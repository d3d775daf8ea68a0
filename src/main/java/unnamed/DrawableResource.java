/*
 * Wraps a Drawable as a Glide resource: wrap turns null into null, recycle does nothing, and the
 * reported size is estimated from the drawable's intrinsic dimensions.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

final class DrawableResource
    extends com.bumptech.glide.load.resource.drawable.DrawableResource<Drawable> {

  private DrawableResource(Drawable drawable) {
    super(drawable);
  }

  static Resource<Drawable> wrap(Drawable drawable) {
    return drawable != null ? new DrawableResource(drawable) : null;
  }

  @Override
  public void recycle() {
  }

  @Override
  public int getSize() {
    // Four bytes per intrinsic pixel, e.g. 100×50 gives 20000; the floor of 1 keeps the size
    // positive when a product is zero or negative.
    return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
  }

  @Override
  public Class<Drawable> getResourceClass() {
    return (Class<Drawable>) drawable.getClass();
  }
}

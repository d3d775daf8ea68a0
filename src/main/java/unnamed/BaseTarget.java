/*
 * Gives every Target lifecycle and load callback an empty body, so a subclass overrides only the
 * callbacks it needs and implements the remaining Target methods itself.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.Target;

@Deprecated
public abstract class BaseTarget<Z> implements Target<Z> {
    @Override
    public void onStart() {
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }
}

package unnamed;

import android.graphics.drawable.Drawable;

/**
 * Receives load lifecycle events and the loaded resource of type R, and reports its size through
 * SizeCallback.
 */
public interface ImageTarget<R> extends Lifecycle {
  void onLoadCleared(Drawable placeholder);

  void onLoadStarted(Drawable placeholder);

  void onLoadFailed(Drawable errorDrawable);

  void onResourceReady(R resource, ResultHolder<? super R> glideAnimation);

  void getSize(SizeCallback cb);

  void removeCallback(SizeCallback cb);

  void setRequest(Request request);

  Request getRequest();
}

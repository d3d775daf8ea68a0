package unnamed;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;

/**
 * Receives load lifecycle events and the loaded resource of type R, and reports its size through
 * SizeReadyCallback.
 */
public interface ImageTarget<R> extends LifecycleListener {
  void onLoadCleared(Drawable placeholder);

  void onLoadStarted(Drawable placeholder);

  void onLoadFailed(Drawable errorDrawable);

  void onResourceReady(R resource, Transition<? super R> glideAnimation);

  void getSize(SizeReadyCallback cb);

  void removeCallback(SizeReadyCallback cb);

  void setRequest(Request request);

  Request getRequest();
}

/*
 * Maps a load's DataSource and a boolean flag to a Transition.
 */
package unnamed;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

public interface ResourceResolver<R> {
  Transition<R> resolve(DataSource dataSource, boolean leave_stash);
}

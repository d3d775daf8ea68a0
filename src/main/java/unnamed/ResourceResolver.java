package unnamed;

import com.bumptech.glide.load.DataSource;

public interface ResourceResolver<R> {
  /**
   * Resolves a result for the given data source, with leave_stash passed through as given.
   */
  ResultHolder<R> resolve(DataSource dataSource, boolean leave_stash);
}

/*
 * Combines several model loaders into one. Each loader that handles the model is asked for load
 * data, and the fetchers it yields are wrapped in a single fetcher that tries them in list order.
 * That fetcher is its own data callback, so a null result or a failure from one fetcher starts the
 * next, and only a failure on the last one reaches the caller. Throwables are collected in a list
 * borrowed from a shared pool and returned to it on cleanup.
 */
package unnamed;

import androidx.core.util.Pools.Pool;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class MultiModelLoader<Model, Data> implements ModelLoader<Model, Data> {
    private final List<ModelLoader<Model, Data>> loaders;
    private final Pool<List<Throwable>> listPool;

    MultiModelLoader(List<ModelLoader<Model, Data>> loaders, Pool<List<Throwable>> listPool) {
        this.loaders = loaders;
        this.listPool = listPool;
    }

    @Override
    public ModelLoader.LoadData<Data> buildLoadData(Model model, int width, int height, Options options) {
        // Collects one fetcher per loader that handles the model and returns non-null load data;
        // the cache key is taken from the last such loader. For example, with three loaders where
        // the first and third qualify, the result holds two fetchers and the third loader's key.
        int size = loaders.size();
        List<DataFetcher<Data>> fetchers = new ArrayList(size);
        Key key = null;

        for (int i = 0; i < size; i++) {
            ModelLoader<Model, Data> modelLoader = loaders.get(i);
            if (modelLoader.handles(model)) {
                ModelLoader.LoadData<Data> loadData = modelLoader.buildLoadData(model, width, height, options);
                if (loadData != null) {
                    key = loadData.sourceKey;
                    fetchers.add(loadData.fetcher);
                }
            }
        }

        // With no qualifying loader there is no fetcher or key, so null is returned rather than an
        // empty fetcher.
        return !fetchers.isEmpty() && key != null ? new ModelLoader.LoadData<>(key, new MultiFetcher<>(fetchers, listPool)) : null;
    }

    @Override
    public boolean handles(Model model) {
        Iterator<ModelLoader<Model, Data>> iterator = loaders.iterator();

        ModelLoader<Model, Data> loader;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            loader = iterator.next();
        } while (!loader.handles(model));

        return true;
    }

    @Override
    public String toString() {
        return "MultiModelLoader{modelLoaders=" + Arrays.toString(loaders.toArray()) + '}';
    }

    static class MultiFetcher<Data> implements DataFetcher.DataCallback<Data>, DataFetcher<Data> {
        private final List<DataFetcher<Data>> fetchers;
        private final Pool<List<Throwable>> throwablePool;
        /**
         * Index of the fetcher currently loading; it only moves forward, one step per null result
         * or failure.
         */
        private int currentIndex;
        private Priority priority;
        private DataFetcher.DataCallback<? super Data> callback;
        private List<Throwable> exceptions;
        private boolean cancelled;

        MultiFetcher(List<DataFetcher<Data>> fetchers, Pool<List<Throwable>> throwablePool) {
            this.throwablePool = throwablePool;
            Preconditions.checkNotEmpty(fetchers);
            this.fetchers = fetchers;
            this.currentIndex = 0;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super Data> callback) {
            this.priority = priority;
            this.callback = callback;
            this.exceptions = this.throwablePool.acquire();
            // Passes this object as the callback, so results come back through onDataReady and
            // onLoadFailed.
            this.fetchers.get(this.currentIndex).loadData(priority, this);
            // If cancel ran while this fetcher was loading, cancel is repeated so that every
            // fetcher, including one just started, is told.
            if (this.cancelled) {
                this.cancel();
            }

        }

        @Override
        public void cleanup() {
            // Returns the throwable list to the pool and cleans up every fetcher, not only the one
            // that ran.
            if (this.exceptions != null) {
                this.throwablePool.release(this.exceptions);
            }

            this.exceptions = null;
            Iterator<DataFetcher<Data>> iterator = this.fetchers.iterator();

            while (iterator.hasNext()) {
                DataFetcher<Data> fetcher = iterator.next();
                fetcher.cleanup();
            }

        }

        @Override
        public void cancel() {
            this.cancelled = true;
            Iterator<DataFetcher<Data>> iterator = this.fetchers.iterator();

            while (iterator.hasNext()) {
                DataFetcher<Data> fetcher = iterator.next();
                fetcher.cancel();
            }

        }

        @Override
        public Class<Data> getDataClass() {
            // Safe to read index 0 because the constructor rejects an empty fetcher list.
            return this.fetchers.get(0).getDataClass();
        }

        @Override
        public DataSource getDataSource() {
            return this.fetchers.get(0).getDataSource();
        }

        @Override
        public void onDataReady(Data data) {
            // A null result counts as a miss and moves on to the next fetcher instead of being
            // delivered.
            if (data != null) {
                this.callback.onDataReady(data);
            } else {
                this.startNextOrFail();
            }

        }

        @Override
        public void onLoadFailed(Exception e) {
            List<Throwable> exceptions = this.exceptions;
            Preconditions.checkNotNull(exceptions);
            exceptions.add(e);
            this.startNextOrFail();
        }

        private void startNextOrFail() {
            // After cancellation nothing more is started or reported.
            if (!this.cancelled) {
                if (this.currentIndex < this.fetchers.size() - 1) {
                    ++this.currentIndex;
                    this.loadData(this.priority, this.callback);
                } else {
                    Preconditions.checkNotNull(this.exceptions);
                    // The collected throwables are copied because the pooled list is released and
                    // reused after cleanup.
                    this.callback.onLoadFailed(new GlideException("Fetch failed", new ArrayList(this.exceptions)));
                }

            }
        }
    }
}

/*
 * Glide model loader that passes the model through unchanged as its own data. One shared loader
 * and one shared factory are handed out through getInstance with unchecked casts; neither holds
 * state tied to the type parameter. Each load gets a key built from the model and a fetcher that
 * gives the same model straight to the callback, marked as local data.
 */
package unnamed;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

/**
 * A simple {@link ModelLoader} that returns the model type as the data type.
 */
public class IdentityModelLoader<Model> implements ModelLoader<Model, Model> {

    private static final IdentityModelLoader<?> IDENTITY_INSTANCE = new IdentityModelLoader<>();

    @Deprecated
    public IdentityModelLoader() {
    }

    @SuppressWarnings("unchecked")
    public static <T> IdentityModelLoader<T> getInstance() {
        return (IdentityModelLoader<T>) IDENTITY_INSTANCE;
    }

    @Override
    public LoadData<Model> buildLoadData(Model model, int width, int height, Options options) {
        // ObjectKey makes the cache identity depend on the model's equals and hashCode.
        return new LoadData<>(new ObjectKey(model),
                new LocalModelFetcher<>(model));
    }

    @Override
    public boolean handles(Model o) {
        // Accepting every model means that, once registered, this loader claims all models of its
        // type.
        return true;
    }

    public static class Factory<Model> implements ModelLoaderFactory<Model, Model> {
        private static final Factory<?> FACTORY_INSTANCE = new Factory<>();

        @Deprecated
        public Factory() {
        }

        @SuppressWarnings("unchecked")
        public static <T> Factory<T> getInstance() {
            return (Factory<T>) FACTORY_INSTANCE;
        }

        @Override
        public ModelLoader<Model, Model> build(MultiModelLoaderFactory multiFactory) {
            return IdentityModelLoader.getInstance();
        }

        @Override
        public void teardown() {
            // The factory holds no state, so there is nothing to release.
        }
    }

    private static class LocalModelFetcher<Model> implements DataFetcher<Model> {
        private final Model model;

        LocalModelFetcher(Model model) {
            this.model = model;
        }

        @Override
        public void cleanup() {
            // Do nothing.
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super Model> callback) {
            // Delivery happens on the calling thread, so cancel and cleanup have no work to undo.
            callback.onDataReady(model);
        }

        @Override
        public void cancel() {
            // Do nothing.
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Class<Model> getDataClass() {
            // Reports the model's runtime class, which may be a subclass of the declared Model
            // type.
            return (Class<Model>) model.getClass();
        }
    }
}

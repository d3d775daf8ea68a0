/*
 * Applies a mapping function to each value from a source before it reaches downstream, subscribing
 * a new MapObserver to the source for every downstream subscriber.
 */
package unnamed;

public final class ObservableMap<T, U> extends AbstractSourceOperator<T, U> {
    final Function<? super T, ? extends U> mapper;

    public ObservableMap(SingleSource<T> source, Function<? super T, ? extends U> mapper) {
        super(source);
        this.mapper = mapper;
    }

    @Override
    public void subscribeActual(SingleObserver<? super U> t) {
        this.source.subscribe(new MapObserver<>(t, this.mapper));
    }

    static final class MapObserver<T, U> extends BasicFuseableObserver<T, U> {
        final Function<? super T, ? extends U> mapper;

        MapObserver(SingleObserver<? super U> actual, Function<? super T, ? extends U> mapper) {
            super(actual);
            this.mapper = mapper;
        }

        @Override
        public int requestFusion(int mode) {
            return transitiveBoundaryFusion(mode);
        }

        @Override
        public void onNext(T value) {
            if (!this.done) {
                if (this.sourceMode != 0) {
                    this.downstream.onNext(null);
                    return;
                }
                U v;
                try {
                    v = this.mapper.apply(value);
                    ObjectHelper.requireNonNull(v, "The mapper function returned a null value.");
                } catch (Throwable ex) {
                    fail(ex);
                    return;
                }
                this.downstream.onNext(v);
            }
        }

        @Override
        public U poll() throws Exception {
            T t = this.queue.poll();
            U u = null;
            if (t != null) {
                u = this.mapper.apply(t);
                ObjectHelper.requireNonNull(u, "The mapper function returned a null value.");
            }
            return u;
        }
    }
}

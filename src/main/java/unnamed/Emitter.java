package unnamed;

/**
 * The work behind {@link Observable#create(Emitter)}. It runs once for each subscription and
 * reports its one result, or an error, to the callback. An exception it throws is reported as the
 * error.
 */
public interface Emitter<T> {

    void subscribe(SingleEmitter<T> callback) throws Exception;
}

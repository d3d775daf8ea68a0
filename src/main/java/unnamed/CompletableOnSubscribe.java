package unnamed;

/**
 * The work behind {@link Completable#create(CompletableOnSubscribe)}. It runs once for each
 * subscription and ends through the emitter; an exception it throws is reported as the error.
 */
public interface CompletableOnSubscribe {

    void subscribe(CompletableEmitter emitter) throws Exception;
}

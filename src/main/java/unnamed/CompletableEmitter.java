package unnamed;

/**
 * Given to a {@link CompletableOnSubscribe}: it reports that the work completed, or failed.
 */
public interface CompletableEmitter {

    void onComplete();

    void onError(Throwable error);
}

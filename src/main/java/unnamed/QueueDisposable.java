package unnamed;

/**
 * The subscription of a source whose items can also be pulled from it as a queue (fusion). An
 * observer asks for a mode with requestFusion; the source answers the mode it grants, or
 * {@link #NONE}, in which case items are pushed through onNext as usual.
 */
public interface QueueDisposable<T> extends TaskQueue<T>, Disposable {

    /** No fusion: items are pushed. */
    int NONE = 0;
    /** Items are all there: poll until it gives null. */
    int SYNC = 1;
    /** Items arrive later: onNext signals that poll has more. */
    int ASYNC = 2;
    /** SYNC or ASYNC, whichever the source can. */
    int ANY = SYNC | ASYNC;
    /** The poll may run on another thread than the source, so work done in poll must allow that. */
    int BOUNDARY = 4;

    int requestFusion(int mode);
}

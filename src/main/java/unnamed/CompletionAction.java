package unnamed;

/**
 * An action run when a stream ends, for example by {@link Observable#doFinally(CompletionAction)}
 * or {@link Completable#subscribe(CompletionAction)}.
 */
public interface CompletionAction {

    void run() throws Exception;
}

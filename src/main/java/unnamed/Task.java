package unnamed;

/**
 * Work for {@link TaskRunner}: doInBackground runs on a background thread, and its result goes to
 * onPostExecute on the main thread. If it throws, onError receives the exception on the main
 * thread instead.
 */
public abstract class Task<T> {

    /**
     * Called on the main thread before the work starts.
     */
    public void onPreExecute() {
    }

    /**
     * The work, run on a background thread.
     */
    public abstract T doInBackground() throws Exception;

    /**
     * Receives the result on the main thread. A task run only for its side effects leaves it as
     * it is, and the result is dropped.
     */
    public void onPostExecute(T result) {
    }

    /**
     * Receives the failure of doInBackground on the main thread; it is logged.
     */
    public void onError(Exception error) {
        Logger.error(error);
    }
}

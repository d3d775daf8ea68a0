/*
 * Queue of tasks with offer, poll, emptiness check and clear.
 */
package unnamed;

public interface TaskQueue<T> {

    boolean offer(T processable);

    T poll() throws Exception;

    boolean isEmpty();

    void clear();
}

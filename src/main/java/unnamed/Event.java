package unnamed;

/**
 * A payload to send, with an optional code and a send priority.
 */
public abstract class Event<T> {

    public abstract Integer getCode();

    public abstract T getPayload();

    public abstract Priority getPriority();
}

package unnamed;

/**
 * How urgently an {@link Event} is to be sent.
 */
public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}

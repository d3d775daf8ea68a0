package unnamed;

/**
 * Reasons that can cause queued events to be flushed.
 */
enum FlushTrigger {
    EXPLICIT,

    TIMER,

    SESSION_CHANGE,

    PERSISTED_EVENTS,

    EVENT_THRESHOLD,

    EAGER_FLUSHING_EVENT
}

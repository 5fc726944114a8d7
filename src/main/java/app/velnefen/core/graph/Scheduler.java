package app.velnefen.core.graph;

/**
 * Task scheduling: global, per entity, per location and asynchronous.
 *
 * <p>Entities and locations are {@code Object}s so the core needs no platform
 * types.
 */
public interface Scheduler {
    Task runGlobal(Runnable task);

    Task runGlobalLater(Runnable task, long delayTicks);

    Task runGlobalTimer(Runnable task, long delayTicks, long periodTicks);

    /** Runs a task for an entity. */
    Task runFor(Object entity, Runnable task);

    Task runForLater(Object entity, Runnable task, long delayTicks);

    Task runForTimer(Object entity, Runnable task, long delayTicks, long periodTicks);

    /**
     * Same, with a callback for when the entity is gone. By default the
     * callback is ignored.
     */
    default Task runFor(Object entity, Runnable task, Runnable retired) {
        // Hosts that cannot detect a retired entity fall back to the plain form, so the callback
        // may never run.
        return runFor(entity, task);
    }

    default Task runForLater(Object entity, Runnable task, long delayTicks, Runnable retired) {
        return runForLater(entity, task, delayTicks);
    }

    default Task runForTimer(Object entity, Runnable task, long delayTicks, long periodTicks, Runnable retired) {
        return runForTimer(entity, task, delayTicks, periodTicks);
    }

    /** Runs a task for a location. */
    Task runAt(Object location, Runnable task);

    Task runAtLater(Object location, Runnable task, long delayTicks);

    Task runAtTimer(Object location, Runnable task, long delayTicks, long periodTicks);

    /** Runs a task off the main thread. */
    Task runAsync(Runnable task);

    /** Whether the current thread may act on {@code entity}; {@code true} by default. */
    default boolean owns(Object entity) {
        // By default every thread counts as owner, so hosts without entity threading need not
        // override it.
        return true;
    }

    /** A cancellable task handle. */
    interface Task {
        void cancel();

        boolean cancelled();
    }
}

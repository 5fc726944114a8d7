package app.velnefen.core.graph;

/**
 * The host a graph runs on: its scheduler, its services and its log.
 */
public interface Runtime {
    /** Where tasks are scheduled. */
    Scheduler scheduler();

    /** False once the runtime has been switched off. */
    default boolean live() {
        return true;
    }

    /** The services a graph may ask for. */
    Services services();

    /** The id of the pack this runtime runs; empty by default. */
    default String packId() {
        return "";
    }

    /** Writes a line to the log at the given level. */
    void log(String level, String message);

    default void log(String level, String message, Throwable error) {
        if (error == null) {
            log(level, message);
            return;
        }
        // Only the throwable's toString is logged by default; a host wanting stack traces
        // overrides this.
        log(level, message + ": " + error);
    }
}

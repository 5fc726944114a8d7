package app.velnefen.platform;

import org.bukkit.event.Cancellable;

/**
 * Lets a node cancel a platform event while that event is still being dispatched. Once the handle is
 * retired it is dead and cancel answers false, so a stored handle can never cancel a later event.
 * An event that cannot be cancelled is passed with a null {@link Cancellable}.
 */
public final class EventHandle {

    /**
     * Null when the event cannot be cancelled, which keeps live() false for the handle's whole
     * life.
     */
    private final Cancellable event;
    private final String what;
    /**
     * Cleared only by retire and never set again, so a retired handle stays dead.
     */
    private boolean live = true;
    private boolean cancelled;

    /**
     * @param event the platform cancellable to act on, or null when the event cannot be cancelled
     * @param what  the event's name; null reads as "the event"
     */
    public EventHandle(Cancellable event, String what) {
        this.event = event;
        this.what = what == null ? "the event" : what;
    }

    /** The event's name. */
    public String what() {
        return what;
    }

    /** True while the handle has not been retired and there is an event to cancel. */
    public boolean live() {
        return live && event != null;
    }

    /** True once cancel has been applied. */
    public boolean cancelled() {
        return cancelled;
    }

    /**
     * Cancels the platform event if the handle is still live. Returns false, cancelling nothing,
     * once it is not.
     */
    public boolean cancel() {
        // Checks live() rather than the field so a null event is refused here, before setCancelled
        // could be reached.
        if (!live()) {
            return false;
        }
        event.setCancelled(true);
        // Recorded only after the platform call returns, so cancelled() never reports a cancel
        // that threw.
        cancelled = true;
        return true;
    }

    /** Kills the handle. */
    public void retire() {
        live = false;
    }
}

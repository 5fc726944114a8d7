// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event;

public abstract class Event {
    protected Event() {
    }

    public String getEventName() { return getClass().getSimpleName(); }

    /** Whether a part of an event may go ahead. */
    public enum Result { DENY, DEFAULT, ALLOW }
}

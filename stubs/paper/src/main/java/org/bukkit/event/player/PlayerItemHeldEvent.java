// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    private final int previous;
    private final int current;

    public PlayerItemHeldEvent(Player who, int previous, int current) {
        super(who);
        this.previous = previous;
        this.current = current;
    }

    public int getPreviousSlot() { return previous; }

    public int getNewSlot() { return current; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}

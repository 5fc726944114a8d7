// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerDropItemEvent extends PlayerEvent implements Cancellable {
    private final Item drop;

    public PlayerDropItemEvent(Player who, Item drop) {
        super(who);
        this.drop = drop;
    }

    public Item getItemDrop() { return drop; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}

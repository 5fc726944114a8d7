// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.player;

import org.bukkit.inventory.ItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Unlike Paper, it has no setItem, hand or replacement item.
 */
public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
    private final ItemStack item;

    public PlayerItemConsumeEvent(Player who, ItemStack item) {
        super(who);
        this.item = item;
    }

    public ItemStack getItem() { return item.clone(); }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}

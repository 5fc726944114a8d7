// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.player;

import org.bukkit.inventory.ItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    private ItemStack mainHand;
    private ItemStack offHand;

    /** mainHandItem goes to the main hand, offHandItem to the off hand. */
    public PlayerSwapHandItemsEvent(Player who, ItemStack mainHandItem, ItemStack offHandItem) {
        super(who);
        this.mainHand = mainHandItem;
        this.offHand = offHandItem;
    }

    public ItemStack getMainHandItem() { return mainHand; }

    public ItemStack getOffHandItem() { return offHand; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}

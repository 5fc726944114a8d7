// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.player;

import org.bukkit.inventory.ItemStack;
import org.bukkit.entity.Player;

public class PlayerItemBreakEvent extends PlayerEvent {
    private final ItemStack broken;

    public PlayerItemBreakEvent(Player who, ItemStack broken) {
        super(who);
        this.broken = broken;
    }

    public ItemStack getBrokenItem() { return broken; }
}

// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.player;

import org.bukkit.inventory.ItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * The damage is fixed here, while Paper lets handlers change it with setDamage.
 */
public class PlayerItemDamageEvent extends PlayerEvent implements Cancellable {
    private final ItemStack item;
    private final int damage;

    public PlayerItemDamageEvent(Player who, ItemStack item, int damage) {
        super(who);
        this.item = item;
        this.damage = damage;
    }

    public ItemStack getItem() { return item; }

    public int getDamage() { return damage; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}

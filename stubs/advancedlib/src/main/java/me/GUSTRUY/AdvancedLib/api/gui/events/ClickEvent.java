// Stand-in for the AdvancedLib menu library, written from this project's calls.
package me.GUSTRUY.AdvancedLib.api.gui.events;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/** A click on a menu slot, with the server's event behind it. */
public final class ClickEvent {

    private final Player player;
    private final int slot;
    private final InventoryClickEvent bukkitEvent;

    public ClickEvent(Player player, int slot, InventoryClickEvent bukkitEvent) {
        this.player = player;
        this.slot = slot;
        this.bukkitEvent = bukkitEvent;
    }

    /** The clicker; null when it is not a player. */
    public Player getPlayer() {
        return player;
    }

    /** The menu slot clicked. */
    public int getSlot() {
        return slot;
    }

    public InventoryClickEvent getBukkitEvent() {
        return bukkitEvent;
    }
}

// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.entity;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Paper, it has no keep-inventory, keep-level or new-experience settings.
 */
public class PlayerDeathEvent extends EntityDeathEvent {
    private Component deathMessage;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, Component deathMessage) {
        super(player, drops);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() { return (Player) entity; }

    public Player getPlayer() { return getEntity(); }

    public Component deathMessage() { return deathMessage; }

    public void deathMessage(Component message) { deathMessage = message; }
}

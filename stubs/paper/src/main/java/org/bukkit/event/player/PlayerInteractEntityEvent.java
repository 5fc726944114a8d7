// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity clicked;
    private final EquipmentSlot hand;

    public PlayerInteractEntityEvent(Player who, Entity clicked, EquipmentSlot hand) {
        super(who);
        this.clicked = clicked;
        this.hand = hand;
    }

    public Entity getRightClicked() { return clicked; }

    public EquipmentSlot getHand() { return hand; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}

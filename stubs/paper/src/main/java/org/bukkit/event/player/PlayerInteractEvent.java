// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
        // As on Paper: a click on air has no block to use, so it arrives with that use denied.
        this.useClickedBlock = clickedBlock == null ? Event.Result.DENY : Event.Result.ALLOW;
    }

    public Action getAction() { return action; }

    public ItemStack getItem() { return item; }

    public Block getClickedBlock() { return clickedBlock; }

    public EquipmentSlot getHand() { return hand; }

    private Event.Result useClickedBlock;
    private Event.Result useItemInHand = Event.Result.DEFAULT;

    public Event.Result useItemInHand() { return useItemInHand; }

    /** As on Paper, cancelled means the clicked block's use is denied, which a click on air always is. */
    @Override
    public boolean isCancelled() { return useClickedBlock == Event.Result.DENY; }

    /** Denies both uses, or lifts a denial of either. */
    @Override
    public void setCancelled(boolean cancel) {
        useClickedBlock = cancel ? Event.Result.DENY : useClickedBlock == Event.Result.DENY ? Event.Result.DEFAULT : useClickedBlock;
        useItemInHand = cancel ? Event.Result.DENY : useItemInHand == Event.Result.DENY ? Event.Result.DEFAULT : useItemInHand;
    }
}

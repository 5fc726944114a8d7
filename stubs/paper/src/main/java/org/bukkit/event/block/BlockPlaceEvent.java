// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Paper, it carries no replaced block state, block placed against, hand or canBuild flag.
 */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final ItemStack itemInHand;
    private final Player player;

    public BlockPlaceEvent(Block placed, ItemStack itemInHand, Player player) {
        super(placed);
        this.itemInHand = itemInHand;
        this.player = player;
    }

    public Block getBlockPlaced() { return getBlock(); }

    public ItemStack getItemInHand() { return itemInHand; }

    public Player getPlayer() { return player; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}

// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Unlike Paper, it has no experience-to-drop or drop-items settings, only cancellation.
 */
public class BlockBreakEvent extends BlockEvent implements Cancellable {
    private final Player player;

    public BlockBreakEvent(Block block, Player player) {
        super(block);
        this.player = player;
    }

    public Player getPlayer() { return player; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}

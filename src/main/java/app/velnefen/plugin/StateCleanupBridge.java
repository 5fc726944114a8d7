package app.velnefen.plugin;

import app.velnefen.platform.StateService;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Forgets what was saved against an entity when it dies and against a block when it is broken,
 * under the same owner keys the state nodes write, so the store does not fill with owners that
 * can never be asked about again.
 */
public final class StateCleanupBridge implements Listener {

    private final StateService state;

    public StateCleanupBridge(StateService state) {
        this.state = state;
    }

    /**
     * MONITOR runs after the other handlers, once the outcome is settled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent event) {
        // A player outlives death, so only other entities take their values with them.
        if (!state.tracksVanishing() || event.getEntity() instanceof Player) {
            return;
        }
        state.forget(StateService.Owner.entity(event.getEntity().getUniqueId()));
    }

    /**
     * ignoreCancelled skips breaks another handler cancelled, so a block that stays keeps its
     * values.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!state.tracksVanishing()) {
            return;
        }
        Block block = event.getBlock();
        // The world name and coordinates must match the key the state nodes write for this block,
        // or nothing is forgotten.
        state.forget(StateService.Owner.block(block.getWorld().getName(), block.getX(), block.getY(), block.getZ()));
    }
}

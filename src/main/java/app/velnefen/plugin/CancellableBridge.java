package app.velnefen.plugin;

import app.velnefen.platform.EventHandle;
import app.velnefen.platform.Text;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Forwards the cancellable game events to the packs listening on their triggers,
 * one trigger per event.
 *
 * <p>{@code ignoreCancelled}: a handler does not run for an event something else
 * already cancelled; the interaction handler tells a cancelled click on air itself.
 */
public final class CancellableBridge implements Listener {

    private final Supplier<PackRegistry> registry;

    public CancellableBridge(Supplier<PackRegistry> registry) {
        // The supplier is read again on every event, so a reload that swaps the registry is picked
        // up without registering the listener again.
        if (registry == null) throw new IllegalArgumentException("the bridge needs a registry to read");
        this.registry = registry;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        fire("mcjavapaperplugin/on/block-break", event,
                "a block break", event.getPlayer(),
                key(event.getBlock().getType()), event.getBlock().getLocation());
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        fire("mcjavapaperplugin/on/block-place", event,
                "a block place", event.getPlayer(),
                key(event.getBlockPlaced().getType()), event.getBlock().getLocation());
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onInteract(PlayerInteractEvent event) {
        if (stopped(event)) return;
        String action = event.getAction().name().toLowerCase(Locale.ROOT);
        // Clicking air gives no block: the block key becomes an empty string and the location
        // null.
        Object block = event.getClickedBlock() == null
                ? "" : key(event.getClickedBlock().getType());
        Object where = event.getClickedBlock() == null
                ? null : event.getClickedBlock().getLocation();
        fire("mcjavapaperplugin/on/interact", event, "an interaction",
                event.getPlayer(), action, block, where, event.getItem());
        // With an item in hand, the interaction also fires the item-use trigger.
        if (event.getItem() != null) {
            fire("mcjavapaperplugin/on/item-use", event, "an item use",
                    event.getPlayer(), event.getItem(), action);
        }
    }

    /** Fires with the chat message as plain text. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        fire("mcjavapaperplugin/on/chat", event, "a chat message",
                event.getPlayer(), Text.plain(event.message()));
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Only damage to players is forwarded; any other entity taking damage fires nothing.
        if (!(event.getEntity() instanceof Player hurt)) return;
        // The attacker, when a player dealt the damage; otherwise null.
        Player attacker = event instanceof EntityDamageByEntityEvent by
                && by.getDamager() instanceof Player dealt ? dealt : null;
        fire("mcjavapaperplugin/on/damage", event, "damage", hurt,
                event.getCause().name().toLowerCase(Locale.ROOT),
                event.getDamage(), attacker);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        fire("mcjavapaperplugin/on/item-drop", event, "an item drop",
                event.getPlayer(), event.getItemDrop().getItemStack());
    }

    /**
     * Whether something stopped the interaction. A click on air arrives already marked cancelled, its
     * block use denied, so it counts as stopped only when its item use is denied too.
     */
    static boolean stopped(PlayerInteractEvent event) {
        return event.getClickedBlock() == null ? event.useItemInHand() == Event.Result.DENY : event.isCancelled();
    }

    /** The material's namespaced key, or empty for none. */
    static String key(Material material) {
        // A null material gives an empty string rather than throwing.
        return material == null ? "" : material.getKey().toString();
    }

    // ----------------------------------------------------------------------- fire

    /**
     * Runs every listener of {@code trigger} against one handle on the event,
     * retired once they are all done.
     */
    private void fire(String trigger, Cancellable event, String what, Object... values) {
        List<LoadedEntity> listeners = registry.get().listeners(trigger);
        // An event with no listeners returns before a handle is created.
        if (listeners.isEmpty()) return;

        // One handle is shared by every listener of this trigger, so each one sees what the
        // earlier ones changed on the event.
        EventHandle handle = new EventHandle(event, what);
        try {
            for (LoadedEntity entity : listeners) {
                Runs.fireInEvent(entity, trigger, handle, values);
            }
        } finally {
            // After the last callback: a stored handle would otherwise answer
            // for an event that had ended.
            handle.retire();
        }
    }
}

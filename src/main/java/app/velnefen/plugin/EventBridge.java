/*
 * Forwards Bukkit player join, quit, death, respawn and non-player entity death events to every
 * loaded entity that the current registry lists for the matching event key. Each handler asks the
 * supplier for the registry when the event arrives, so a registry swapped by a reload is used from
 * the next event on. Handlers run at MONITOR priority, and the two death handlers skip cancelled
 * events.
 */
package app.velnefen.plugin;

import app.velnefen.platform.Text;

import java.util.function.Supplier;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Translates the small set of Bukkit events the graphs listen for and fires every
 * loaded entity listening for each.
 */
public final class EventBridge implements Listener {

    /**
     * Read on every event rather than held as a registry, so the bridge always sees the registry
     * published last.
     */
    private final Supplier<PackRegistry> registry;

    public EventBridge(Supplier<PackRegistry> registry) {
        if (registry == null) {
            throw new IllegalArgumentException("the bridge needs a registry to read");
        }
        this.registry = registry;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        var listeners = registry.get().listeners("mcjavapaperplugin/on/player-join");
        if (listeners.isEmpty()) {
            return; // nothing is listening
        }
        // True only for a player with no earlier play record; passed to each listener as the
        // join's extra argument.
        Boolean first = !event.getPlayer().hasPlayedBefore();
        for (var entity : listeners) {
            Runs.fire(entity, "mcjavapaperplugin/on/player-join", event.getPlayer(), first);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // An empty listener list makes this loop do nothing, so no early return is needed.
        for (var entity : registry.get().listeners("mcjavapaperplugin/on/player-quit")) {
            Runs.fire(entity, "mcjavapaperplugin/on/player-quit", event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        var listeners = registry.get().listeners("mcjavapaperplugin/on/death");
        if (listeners.isEmpty()) {
            return;
        }
        // No death message reads as empty text.
        String message = event.deathMessage() == null ? "" : Text.plain(event.deathMessage());
        for (var entity : listeners) {
            // getKiller() is null when no player caused the death, and listeners receive that null
            // as is.
            Runs.fire(entity, "mcjavapaperplugin/on/death", event.getPlayer(), event.getPlayer().getKiller(), message);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        // PlayerDeathEvent is an EntityDeathEvent, so without this return a player's death would
        // fire both the death and entity-death keys.
        if (event.getEntity() instanceof Player) {
            return; // a player's death goes through onDeath
        }
        var listeners = registry.get().listeners("mcjavapaperplugin/on/entity-death");
        if (listeners.isEmpty()) {
            return;
        }
        LivingEntity dead = event.getEntity();
        // The name is empty for an entity without a custom name.
        String name = dead.customName() == null ? "" : Text.plain(dead.customName());
        // Arguments are the entity, its type as a namespaced key string, its plain custom name,
        // its location and its killer.
        for (var entity : listeners) {
            // killer is null unless a player caused the death.
            Runs.fire(entity, "mcjavapaperplugin/on/entity-death",
                    dead, dead.getType().getKey().toString(), name, dead.getLocation(), dead.getKiller());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        for (var entity : registry.get().listeners("mcjavapaperplugin/on/respawn")) {
            Runs.fire(entity, "mcjavapaperplugin/on/respawn", event.getPlayer(), event.getRespawnLocation());
        }
    }
}

// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * The in-memory server: worlds, players, plugins, commands and the tick loop. The thread that builds it is
 * the server's main thread; call its methods there (async plugin work runs on its own threads).
 *
 * <p>Everything sent out (messages, titles, action bars, sounds, particles, kicks, broadcasts, dispatched
 * commands, plugin log records) reaches one output as a line "[who] kind: text", e.g.
 * "[Steve] message: Hello" or "[console] log INFO VelneFen: Enabling VelneFen v1.0.0".
 */
public final class StubServer implements Server {
    public static final String MINECRAFT_VERSION = "1.21.4";

    final Path root;
    final ClassLoader loader = StubServer.class.getClassLoader();
    final Tasks tasks = new Tasks(this);
    final Plugins plugins = new Plugins(this);
    final CommandMap commands = new CommandMap(this);
    private final Thread main = Thread.currentThread();
    private final Map<String, StubWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StubPlayer> online = new LinkedHashMap<>();
    private final Set<UUID> seen = ConcurrentHashMap.newKeySet();
    private final ConsoleSender console = new ConsoleSender(this);
    private final Logger logger = new SinkLogger(this, "Server");
    private volatile Consumer<String> output = System.out::println;
    private volatile int tick;

    /** A server whose plugins keep their data under root/plugins/&lt;name&gt;; it has one world, "world". */
    public StubServer(Path root) {
        this.root = root;
        createWorld("world");
        Bukkit.setServer(this);
    }

    // --- output --------------------------------------------------------------------------------

    /** Where output lines go; null sends them back to stdout. */
    public void output(Consumer<String> sink) { output = sink == null ? System.out::println : sink; }

    /** Sends one line "[who] kind: text" to the output. */
    public synchronized void emit(String who, String kind, String text) {
        output.accept("[" + who + "] " + kind + ": " + text);
    }

    /** A component as plain text. */
    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    // --- driving -------------------------------------------------------------------------------

    /** Loads these plugin jars or class directories, enables them in dependency order and fires COMMANDS. */
    public List<Plugin> loadPlugins(List<Path> sources) {
        List<Plugin> out = new ArrayList<>();
        for (PluginContext context : plugins.load(sources)) {
            plugins.enable(context);
            out.add(context.plugin);
        }
        fireCommands(ReloadableRegistrarEvent.Cause.INITIAL);
        return out;
    }

    /** Has every enabled plugin register its commands again, as a data reload does. */
    public void reloadCommands() { fireCommands(ReloadableRegistrarEvent.Cause.RELOAD); }

    private void fireCommands(ReloadableRegistrarEvent.Cause cause) {
        commands.clear();
        for (PluginContext context : plugins.contexts()) {
            if (!context.enabled) continue;
            Commands registrar = commands.registrar(context);
            context.fireLifecycle(LifecycleEvents.COMMANDS, new ReloadableRegistrarEvent<>() {
                @Override
                public Commands registrar() { return registrar; }

                @Override
                public Cause cause() { return cause; }
            });
        }
    }

    /** Disables every plugin, the last loaded first, and stops the async threads. */
    public void shutdown() {
        for (Player player : new ArrayList<>(online.values())) quit(player);
        List<PluginContext> all = plugins.contexts();
        for (int i = all.size() - 1; i >= 0; i--) plugins.disable(all.get(i));
        tasks.shutdown();
    }

    /** Advances the server n ticks: worlds and entities age, then due tasks run. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick++;
            for (StubWorld world : worlds()) world.tick();
            tasks.runDue(tick);
        }
    }

    /** Fires an event through the plugin manager and returns it. */
    public <E extends Event> E fire(E event) {
        plugins.callEvent(event);
        return event;
    }

    /** Connects a player (operator or not) at the first world's spawn and fires PlayerJoinEvent. */
    public StubPlayer join(String name, boolean op) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        // Unlike the server, joining fires no pre-login or login events; the id is the
        // offline-mode one for this name.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StubWorld world = worlds().get(0);
        StubPlayer player = new StubPlayer(this, name, id, world.getSpawnLocation(), !seen.add(id));
        player.setOp(op);
        world.add(player);
        synchronized (online) {
            online.put(id, player);
        }
        fire(new PlayerJoinEvent(player));
        return player;
    }

    /** Disconnects a player after PlayerQuitEvent. */
    public void quit(Player player) {
        synchronized (online) {
            if (online.remove(player.getUniqueId()) == null) return;
        }
        StubPlayer leaving = (StubPlayer) player;
        leaving.closeInventory();
        fire(new PlayerQuitEvent(leaving));
        leaving.offline();
        leaving.remove();
    }

    /** Brings a dead player back at the world spawn (or where PlayerRespawnEvent moves it). */
    public void respawn(Player player) {
        StubPlayer back = (StubPlayer) player;
        if (!back.dead()) return;
        // Only the world spawn is offered, whereas the server offers a set bed or anchor spawn
        // point.
        PlayerRespawnEvent event = fire(new PlayerRespawnEvent(back, ((StubWorld) back.getWorld()).getSpawnLocation()));
        back.revive();
        back.setFoodLevel(20);
        back.teleport(event.getRespawnLocation());
    }

    /** A player says something: AsyncChatEvent, then everyone sees it unless it was cancelled. */
    public void chat(Player player, String message) {
        // This fires on the calling thread and ignores the event's renderer, whereas the server
        // fires it off the main thread and formats it through the renderer.
        AsyncChatEvent event = fire(new AsyncChatEvent(player, Component.text(message)));
        if (!event.isCancelled()) broadcast(Component.text("<" + player.getName() + "> ").append(event.message()), null, "chat");
    }

    /** A player clicks a raw slot of their open inventory: InventoryClickEvent, then the swap with the cursor unless cancelled. */
    public InventoryClickEvent click(Player player, int rawSlot, ClickType type) {
        StubPlayer who = (StubPlayer) player;
        StubView view = who.openView();
        if (view == null) throw new IllegalStateException(player.getName() + " has no inventory open");
        StubView.Slot slot = view.slot(rawSlot);
        InventoryClickEvent event = fire(new InventoryClickEvent(view, rawSlot, type, slot == null ? null : slot.get()));
        if (!event.isCancelled() && slot != null && who.openView() == view) {
            // Every click type swaps the slot with the cursor here, whereas the server moves,
            // splits or drops items by click type.
            ItemStack taken = slot.get();
            slot.inventory().setItem(slot.index(), who.getItemOnCursor());
            who.setItemOnCursor(taken);
        }
        return event;
    }

    /** Runs a command line as the console. */
    public boolean console(String line) { return commands.dispatch(console, line); }

    /** Runs a command line (with or without its slash) as a sender. */
    public boolean command(CommandSender sender, String line) { return commands.dispatch(sender, line); }

    /** Completes a partial command line for a sender. */
    public List<String> complete(CommandSender sender, String partial) { return commands.complete(sender, partial); }

    /** A new empty flat world, or the one of that name. */
    public StubWorld createWorld(String name) {
        synchronized (worlds) {
            return worlds.computeIfAbsent(name, n -> new StubWorld(this, n));
        }
    }

    private List<StubWorld> worlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    // --- Server --------------------------------------------------------------------------------

    @Override
    public String getVersion() { return "paperstub (MC: " + MINECRAFT_VERSION + ")"; }

    @Override
    public String getMinecraftVersion() { return MINECRAFT_VERSION; }

    @Override
    public Component motd() { return Component.text("A Minecraft Server"); }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (online) {
            return online.get(id);
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    @Override
    public Entity getEntity(UUID id) {
        for (StubWorld world : worlds()) for (StubEntity entity : world.entities) if (entity.getUniqueId().equals(id)) return entity;
        return null;
    }

    @Override
    public World getWorld(String name) {
        synchronized (worlds) {
            return worlds.get(name);
        }
    }

    @Override
    public World getWorld(UUID id) {
        for (StubWorld world : worlds()) if (world.getUID().equals(id)) return world;
        return null;
    }

    @Override
    public List<World> getWorlds() { return new ArrayList<>(worlds()); }

    @Override
    public int broadcast(Component message) { return broadcast(message, null, "broadcast"); }

    @Override
    public int broadcast(Component message, String permission) { return broadcast(message, permission, "broadcast"); }

    private int broadcast(Component message, String permission, String kind) {
        String text = plain(message);
        int count = 0;
        for (Player player : getOnlinePlayers()) {
            if (permission == null || player.hasPermission(permission)) {
                emit(player.getName(), kind, text);
                count++;
            }
        }
        emit("console", kind, text);
        return count + 1;
    }

    @Override
    public CommandSender getConsoleSender() { return console; }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        emit(sender == console ? "console" : sender.getName(), "dispatch", "/" + commandLine);
        return commands.dispatch(sender, commandLine);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StubInventory(owner, size, title == null ? Component.text("Chest") : title);
    }

    @Override
    public PluginManager getPluginManager() { return plugins; }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() { return tasks; }

    @Override
    public RegionScheduler getRegionScheduler() { return tasks; }

    @Override
    public AsyncScheduler getAsyncScheduler() { return tasks; }

    @Override
    public boolean isPrimaryThread() { return Thread.currentThread() == main; }

    @Override
    public boolean isGlobalTickThread() { return isPrimaryThread(); }

    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) { return isPrimaryThread(); }

    @Override
    public boolean isOwnedByCurrentRegion(Location location) { return isPrimaryThread(); }

    @Override
    public int getCurrentTick() { return tick; }
}

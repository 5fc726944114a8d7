// Stand-in for the Paper API, written from this project's calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;

/** Static access to the running {@link Server}. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /** Sets the running server; a later server replaces an earlier one. */
    public static void setServer(Server running) {
        // Unlike Bukkit, whose setServer throws UnsupportedOperationException once a server is
        // set, this stub lets any later call replace the server.
        server = running;
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static String getMinecraftVersion() {
        return server.getMinecraftVersion();
    }

    public static Component motd() {
        return server.motd();
    }

    public static Logger getLogger() {
        return server.getLogger();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Entity getEntity(UUID id) {
        return server.getEntity(id);
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static World getWorld(UUID id) {
        return server.getWorld(id);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static int broadcast(Component message) {
        return server.broadcast(message);
    }

    public static int broadcast(Component message, String permission) {
        return server.broadcast(message, permission);
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }

    public static RegionScheduler getRegionScheduler() {
        return server.getRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server.getAsyncScheduler();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static boolean isGlobalTickThread() {
        return server.isGlobalTickThread();
    }

    public static boolean isOwnedByCurrentRegion(Entity entity) {
        return server.isOwnedByCurrentRegion(entity);
    }

    public static boolean isOwnedByCurrentRegion(Location location) {
        return server.isOwnedByCurrentRegion(location);
    }

    public static int getCurrentTick() {
        return server.getCurrentTick();
    }
}

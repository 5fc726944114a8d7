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

/** What the Bukkit facade hands on to the running server. */
public interface Server {
    String getVersion();

    String getMinecraftVersion();

    Component motd();

    Logger getLogger();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    Entity getEntity(UUID id);

    World getWorld(String name);

    World getWorld(UUID id);

    List<World> getWorlds();

    int broadcast(Component message);

    int broadcast(Component message, String permission);

    CommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    PluginManager getPluginManager();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    boolean isPrimaryThread();

    boolean isGlobalTickThread();

    boolean isOwnedByCurrentRegion(Entity entity);

    boolean isOwnedByCurrentRegion(Location location);

    int getCurrentTick();
}

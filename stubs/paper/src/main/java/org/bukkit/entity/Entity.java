// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean isValid();

    void remove();

    Component customName();

    void customName(Component name);

    void setCustomNameVisible(boolean visible);

    void setPersistent(boolean persistent);

    CompletableFuture<Boolean> teleportAsync(Location location);

    EntityScheduler getScheduler();
}

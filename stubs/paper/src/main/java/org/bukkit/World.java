// Stand-in for the Paper API, written from this project's calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    Block getBlockAt(Location location);

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Entity spawnEntity(Location location, EntityType type);

    Item dropItemNaturally(Location location, ItemStack item);

    Entity strikeLightning(Location location);

    Entity strikeLightningEffect(Location location);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ);

    long getTime();

    void setTime(long time);

    long getFullTime();

    void setStorm(boolean storm);

    void setThundering(boolean thundering);

    void setWeatherDuration(int ticks);

    void setThunderDuration(int ticks);
}

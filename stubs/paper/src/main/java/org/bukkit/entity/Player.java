// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    @Override
    String getName();

    Component displayName();

    int getFoodLevel();

    void setFoodLevel(int food);

    float getSaturation();

    void kick(Component message);

    boolean canSee(Player other);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);
}

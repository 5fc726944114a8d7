// Stand-in for the Paper API, written from this project's calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    Player getPlayer();
}

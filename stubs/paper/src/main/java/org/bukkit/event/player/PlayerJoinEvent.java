// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player who) {
        super(who);
    }
}

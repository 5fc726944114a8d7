// Stand-in for the Paper API, written from this project's calls.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * Unlike Paper's event, this stub lacks viewers, renderer and original message.
 */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private Component message;

    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component message() { return message; }

    public void message(Component message) { this.message = message; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}

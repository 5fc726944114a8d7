// Stand-in for the Paper API, written from this project's calls.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/**
 * Only the sender is offered in this stub; Paper's interface also gives the location and the
 * executor.
 */
public interface CommandSourceStack {
    CommandSender getSender();
}

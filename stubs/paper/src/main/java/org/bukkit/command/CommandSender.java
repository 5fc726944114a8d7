// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);

    boolean isOp();
}

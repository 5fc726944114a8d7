// Stand-in for the Paper API, written from this project's calls.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;

@FunctionalInterface
public interface BasicCommand {
    void execute(CommandSourceStack source, String[] args);

    default Collection<String> suggest(CommandSourceStack source, String[] args) {
        return List.of();
    }

    default boolean canUse(CommandSender sender) {
        String permission = permission();
        return permission == null || sender.hasPermission(permission);
    }

    default String permission() {
        return null;
    }
}

// Stand-in for the Paper API, written from this project's calls.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Set;

public interface Commands {
    /** Registers label and aliases, each also as "plugin:label"; returns the labels actually taken. */
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand basicCommand);
}

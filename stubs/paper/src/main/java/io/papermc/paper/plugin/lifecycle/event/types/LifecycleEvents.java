// Stand-in for the Paper API, written from this project's calls.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS = () -> "commands";

    private LifecycleEvents() {
    }
}

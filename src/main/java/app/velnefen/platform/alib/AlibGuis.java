package app.velnefen.platform.alib;

import app.velnefen.core.graph.Scheduler;
import app.velnefen.platform.GuiService;
import app.velnefen.platform.ItemService;

import org.bukkit.plugin.Plugin;

/** Wires {@link AlibGuiService}: creates it, registers its listener, and binds its source. */
public final class AlibGuis {

    private AlibGuis() {}

    /** Build, register and feed a GUI service. */
    public static GuiService start(Plugin plugin, Scheduler scheduler, ItemService items, GuiService.Source source) {
        // Throws IllegalArgumentException if plugin or scheduler is null.
        AlibGuiService guis = new AlibGuiService(plugin, scheduler, items);
        guis.register();
        // Until a source is bound, opening by id only logs a warning.
        guis.source(source);
        return guis;
    }
}

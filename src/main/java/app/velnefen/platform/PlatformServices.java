package app.velnefen.platform;

import app.velnefen.core.graph.Services;

/**
 * The services a platform offers on top of the core ones: GUIs and items.
 */
public interface PlatformServices extends Services {

    /** The GUI service, or null when there is none. */
    GuiService gui();

    /**
     * The item service, or null when none is installed.
     */
    ItemService items();
}

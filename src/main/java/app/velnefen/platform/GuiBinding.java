package app.velnefen.platform;

import app.velnefen.core.ui.GuiElement;
import app.velnefen.core.ui.GuiSpec;

import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * What an open GUI asks of its owner: visibility, list entries, clicks and the close. Every member
 * defaults, so {@link #NONE} is a binding with nothing of its own to say: everything shown, no entries,
 * clicks and closes ignored.
 */
public interface GuiBinding {

    /**
     * An anonymous class with no overrides, so it behaves exactly as the defaults: all visible, no
     * entries, clicks and closes ignored.
     */
    GuiBinding NONE = new GuiBinding() {
    };

    /** Whether the element is shown to this viewer. */
    default boolean visible(GuiElement element, Player viewer) {
        return true;
    }

    /** The source's entries of a list element, every one, not only the page the element is showing. */
    default List<Object> items(GuiElement element, Player viewer) {
        // Returns every entry, because paging over the list is done by the window, not the
        // binding.
        return Collections.emptyList();
    }

    /** Handles a click. */
    default void click(GuiClick click) {
    }

    /** The GUI closed for this viewer. */
    default void closed(Player viewer, GuiSpec gui) {
    }
}

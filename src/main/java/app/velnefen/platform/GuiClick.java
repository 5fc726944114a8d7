package app.velnefen.platform;

import app.velnefen.core.ui.GuiElement;
import app.velnefen.core.ui.GuiSpec;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One click a binding answers. {@code clicked} and {@code cursor} are the platform stacks, passed through.
 *
 * @param entry the list entry the click struck, or null
 * @param index which row of a list the click struck, or -1 when it was not on a list entry
 */
public record GuiClick(Player player, GuiSpec gui, GuiElement element, int slot, String click, boolean right,

                       boolean shift, ItemStack clicked, ItemStack cursor, Object entry, int index) {

    /**
     * For clicks outside a list: entry is null and index is -1, so onListEntry() answers false.
     */
    public GuiClick(Player player, GuiSpec gui, GuiElement element, int slot, String click, boolean right,
                    boolean shift, ItemStack clicked, ItemStack cursor) {
        this(player, gui, element, slot, click, right, shift, clicked, cursor, null, -1);
    }

    /** True only when {@link #index} names a row, never a negative. */
    public boolean onListEntry() {
        return index >= 0;
    }

    /**
     * Empty rather than null when there is no GUI or it has no id, so callers can compare ids
     * without null checks.
     */
    public String guiId() {
        return gui == null || gui.id == null ? "" : gui.id;
    }

    /**
     * Empty rather than null when there is no element or it has no id.
     */
    public String elementId() {
        return element == null || element.id == null ? "" : element.id;
    }
}

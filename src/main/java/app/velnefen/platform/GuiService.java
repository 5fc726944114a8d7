package app.velnefen.platform;

import app.velnefen.core.ui.GuiSpec;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Opens graph-defined GUIs for players and manages the windows currently open.
 */
public interface GuiService {

    /**
     * Shows {@code spec} to {@code player}, bound to nothing ({@link GuiBinding#NONE}).
     */
    default Handle open(Player player, GuiSpec spec) {
        // With NONE everything is shown and clicks and closes do nothing.
        return open(player, spec, GuiBinding.NONE);
    }

    /** Shows {@code spec} to {@code player}, answered by {@code binding}. */
    Handle open(Player player, GuiSpec spec, GuiBinding binding);

    /** Shows the GUI with id {@code guiId}. */
    Handle open(Player player, String guiId);

    /**
     * Closes whatever window this player currently holds.
     */
    void close(Player player);

    /** The window {@code player} currently holds. */
    Handle handle(Player player);

    /** One open window. */
    interface Handle {

        void close();

        /** Re-renders from the current spec. */
        void refresh();

        boolean isOpen();

        GuiSpec spec();

        /**
         * The page the window is showing, as read by turnTo.
         */
        int page();

        int pageCount();

        /** Turns a paged window to {@code page}. */
        void turnTo(int page);

        /** The stacks one element of the window currently shows. */
        List<ItemStack> stacks(String elementId);

        /** Fills one element of the window with {@code incoming}. */
        List<ItemStack> fill(String elementId, List<ItemStack> incoming);
    }

    /**
     * Resolves a GUI id to its spec, and the binding that open(player, guiId) uses.
     */
    interface Source {

        GuiSpec spec(String guiId);

        /** The binding a GUI with this id is opened with; {@link GuiBinding#NONE} by default. */
        default GuiBinding binding(String guiId) {
            return GuiBinding.NONE;
        }
    }
}

// Stand-in for the AdvancedLib menu library, written from this project's calls.
package me.GUSTRUY.AdvancedLib.api.gui.core;

import me.GUSTRUY.AdvancedLib.api.gui.events.ClickEvent;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;

/** What one menu slot holds: the item it shows and what a click on it does. */
public interface SlotContent {

    /** The item drawn in the slot; null leaves it empty. */
    ItemStack item();

    /** A click on the slot; the server's event is already cancelled. */
    void click(ClickEvent event);

    /** The menu holding this slot was closed by its viewer. */
    default void closed(HumanEntity viewer) {
    }
}

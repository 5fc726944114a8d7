// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Map<Integer, ItemStack> newItems;

    /** newItems: raw slot to the stack it would hold after the drag. */
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newItems = newItems;
    }

    public Set<Integer> getRawSlots() { return newItems.keySet(); }
}

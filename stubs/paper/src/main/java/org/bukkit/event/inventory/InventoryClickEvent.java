// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Paper, it lacks getSlot, getAction, getHotbarButton and setCurrentItem.
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;
    private final ItemStack current;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, ItemStack current) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.current = current;
    }

    public int getRawSlot() { return rawSlot; }

    public ClickType getClick() { return click; }

    public ItemStack getCurrentItem() { return current; }

    public ItemStack getCursor() { return getView().getPlayer().getItemOnCursor(); }
}

// Stand-in for the AdvancedLib menu library, written from this project's calls.
package me.GUSTRUY.AdvancedLib.api.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/** Routes inventory events on a {@link GUI}'s inventory to that GUI. */
public final class GuiListener implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder(false) instanceof GUI gui)) return;
        int raw = event.getRawSlot();
        if (raw < 0) return;
        if (raw >= top.getSize()) {
            // The viewer's own inventory stays theirs, except moves that would pull items into the menu.
            if (event.getClick().isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK) event.setCancelled(true);
            return;
        }
        // Nothing in the menu moves by itself; its slot contents decide what a click does.
        event.setCancelled(true);
        gui.click(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder(false) instanceof GUI)) return;
        for (int raw : event.getRawSlots()) {
            if (raw < top.getSize()) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (event.getView().getTopInventory().getHolder(false) instanceof GUI gui) gui.closed(event.getPlayer());
    }
}

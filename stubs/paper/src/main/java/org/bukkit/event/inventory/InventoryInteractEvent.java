// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/**
 * Cancellation is a plain flag here, while Paper stores it as an Event.Result that getResult and
 * setResult expose.
 */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    protected InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
    }

    public HumanEntity getWhoClicked() { return getView().getPlayer(); }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}

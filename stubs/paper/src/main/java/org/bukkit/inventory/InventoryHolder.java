// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}

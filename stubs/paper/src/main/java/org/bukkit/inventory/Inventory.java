// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void clear();

    InventoryHolder getHolder(boolean useSnapshot);
}

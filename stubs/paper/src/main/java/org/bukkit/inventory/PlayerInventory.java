// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    int getHeldItemSlot();

    ItemStack getItemInMainHand();

    ItemStack getItem(EquipmentSlot slot);
}

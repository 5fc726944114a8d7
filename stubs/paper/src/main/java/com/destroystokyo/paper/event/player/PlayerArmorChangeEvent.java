// Stand-in for the Paper API, written from this project's calls.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerArmorChangeEvent extends PlayerEvent {
    private final EquipmentSlot slot;
    private final ItemStack oldItem;
    private final ItemStack newItem;

    public PlayerArmorChangeEvent(Player player, EquipmentSlot slot, ItemStack oldItem, ItemStack newItem) {
        super(player);
        this.slot = slot;
        this.oldItem = oldItem;
        this.newItem = newItem;
    }

    public EquipmentSlot getSlot() { return slot; }

    public ItemStack getOldItem() { return oldItem; }

    public ItemStack getNewItem() { return newItem; }
}

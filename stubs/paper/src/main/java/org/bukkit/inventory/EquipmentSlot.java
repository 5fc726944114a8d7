// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY }

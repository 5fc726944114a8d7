// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 0-8 hotbar, 9-35 main, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
public final class StubPlayerInventory extends StubInventory implements PlayerInventory {
    private int held;

    StubPlayerInventory(StubPlayer owner) {
        super(owner, 41, Component.text("Inventory"));
    }

    @Override
    int storageSize() { return 36; }

    static int index(EquipmentSlot slot, int held) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD, BODY -> 39;
        };
    }

    private ItemStack orAir(ItemStack stack) { return stack == null ? new ItemStack(Material.AIR) : stack; }

    @Override
    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    @Override
    public ItemStack getItemInMainHand() { return orAir(getItem(held)); }

    @Override
    public ItemStack getItem(EquipmentSlot slot) { return orAir(getItem(index(slot, held))); }
}

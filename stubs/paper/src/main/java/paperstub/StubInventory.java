// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A row of slots; empty slots hold null, and getItem hands out the stack in the slot itself. */
public class StubInventory implements Inventory {
    final ItemStack[] slots;
    private final InventoryHolder holder;
    final Component title;
    final List<HumanEntity> viewers = new ArrayList<>();

    StubInventory(InventoryHolder holder, int size, Component title) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    /** How many leading slots addItem may fill. */
    int storageSize() { return slots.length; }

    public String title() { return StubServer.plain(title); }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(int index) { return slots[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit by its index among the items. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            if (item.isEmpty()) continue;
            int max = item.getMaxStackSize();
            int remaining = item.getAmount();
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack held = slots[slot];
                if (held != null && held.isSimilar(item) && held.getAmount() < max) {
                    int moved = Math.min(remaining, max - held.getAmount());
                    held.setAmount(held.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() { return Arrays.copyOf(slots, slots.length); }

    @Override
    public void clear() { Arrays.fill(slots, null); }

    /**
     * useSnapshot is ignored and the same holder always comes back, whereas Paper only builds a
     * block-state snapshot for a block holder when it is true.
     */
    @Override
    public InventoryHolder getHolder(boolean useSnapshot) { return holder; }
}

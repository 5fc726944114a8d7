// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A player looking at a top inventory over their own. */
record StubView(StubInventory top, StubPlayerInventory bottom, StubPlayer player) implements InventoryView {
    @Override
    public Inventory getTopInventory() { return top; }

    @Override
    public HumanEntity getPlayer() { return player; }

    public String getTitle() { return top.title(); }

    /** The inventory and its slot for a raw slot of this view, or null outside it. */
    Slot slot(int raw) {
        if (raw < 0) return null;
        if (raw < top.getSize()) return new Slot(top, raw);
        int below = raw - top.getSize();
        if (below < 27) return new Slot(bottom, below + 9);
        if (below < 36) return new Slot(bottom, below - 27);
        return null;
    }

    record Slot(StubInventory inventory, int index) {
        org.bukkit.inventory.ItemStack get() { return inventory.getItem(index); }
    }
}

// Stand-in for the AdvancedLib menu library, written from this project's calls.
package me.GUSTRUY.AdvancedLib.api.gui.core;

import java.util.Collection;
import java.util.Map;

import me.GUSTRUY.AdvancedLib.api.gui.events.ClickEvent;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * A slot the viewer can put an item into and take it out of. Unless it keeps its content on
 * close, what it holds goes back to the viewer when the menu closes.
 */
public final class ItemSlot implements Component, SlotContent {

    /** Shown while the slot is empty; may be null. */
    private final ItemStack emptyIcon;
    private final boolean keepOnClose;
    private ItemStack content;

    private ItemSlot(ItemStack emptyIcon, boolean keepOnClose) {
        this.emptyIcon = emptyIcon;
        this.keepOnClose = keepOnClose;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** What the slot holds, or null when empty. */
    public ItemStack content() {
        return content;
    }

    /** Put a stack in the slot; null empties it. */
    public void loadContent(ItemStack stack) {
        this.content = stack;
    }

    @Override
    public Map<Integer, SlotContent> render() {
        return Map.of(0, this);
    }

    @Override
    public ItemStack item() {
        return content != null ? content : emptyIcon;
    }

    @Override
    public void click(ClickEvent event) {
        InventoryClickEvent bukkit = event.getBukkitEvent();
        HumanEntity who = bukkit.getWhoClicked();
        ItemStack cursor = bukkit.getCursor();
        if (cursor != null && cursor.getType().isAir()) cursor = null;
        if (bukkit.getClick().isShiftClick()) {
            // Shift moves the content into the clicker's inventory; what does not fit stays.
            if (content != null) {
                Collection<ItemStack> rest = who.getInventory().addItem(content).values();
                content = rest.isEmpty() ? null : rest.iterator().next();
            }
            return;
        }
        if (cursor != null && content != null && content.isSimilar(cursor)) {
            // A like stack on the cursor tops the slot up to a full stack.
            int moved = Math.min(cursor.getAmount(), content.getMaxStackSize() - content.getAmount());
            content.setAmount(content.getAmount() + moved);
            cursor.setAmount(cursor.getAmount() - moved);
            who.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
            return;
        }
        // Otherwise cursor and slot swap: an item is placed, taken out, or exchanged.
        who.setItemOnCursor(content);
        content = cursor == null ? null : cursor.clone();
    }

    @Override
    public void closed(HumanEntity viewer) {
        if (keepOnClose || content == null) return;
        // Back to the viewer; what their inventory cannot take drops at their feet.
        for (ItemStack rest : viewer.getInventory().addItem(content).values()) {
            viewer.getWorld().dropItemNaturally(viewer.getLocation(), rest);
        }
        content = null;
    }

    public static final class Builder {

        private ItemStack emptyIcon;
        private boolean keepOnClose;

        private Builder() {
        }

        public Builder emptyIcon(ItemStack icon) {
            this.emptyIcon = icon;
            return this;
        }

        /** The slot keeps its content when the menu closes instead of handing it back. */
        public Builder keepOnClose() {
            this.keepOnClose = true;
            return this;
        }

        public ItemSlot build() {
            return new ItemSlot(emptyIcon, keepOnClose);
        }
    }
}

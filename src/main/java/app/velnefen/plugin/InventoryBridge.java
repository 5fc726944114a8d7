package app.velnefen.plugin;

import app.velnefen.platform.paper.PackInventory;

import java.util.Locale;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Feeds clicks on pack screens to the entities that listen for them, and keeps items from being
 * moved in or out of those screens.
 *
 * <p>One bridge serves every pack. A click on a pack's screen reaches only that pack's listeners.
 */
public final class InventoryBridge implements Listener {

    private final Supplier<PackRegistry> registry;

    /** @param registry re-read on every event */
    public InventoryBridge(final Supplier<PackRegistry> registry) {
        if (registry == null) {
            throw new IllegalArgumentException("the bridge needs a registry to read");
        }
        this.registry = registry;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(final InventoryClickEvent event) {
        // A click on a pack screen is cancelled before any listener is asked anything.
        final Inventory top = event.getView().getTopInventory();
        // Only screens whose top inventory is held by a pack inventory are handled; all other
        // inventories are left alone.
        if (!(top.getHolder(false) instanceof PackInventory screen)) {
            return;
        }
        // The click is cancelled before the player check, so no clicker can move items on a pack
        // screen.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        final int slot = event.getRawSlot();
        // Raw slots at or past the top size belong to the player's own inventory, and -999 is a
        // click outside the window; neither is reported.
        if (slot < 0 || slot >= top.getSize()) {
            return;
        }
        // Only clicks inside the screen itself are reported.
        final ItemStack shown = top.getItem(slot);
        final String click = clickName(event.getClick());
        // The registry is read at the event, so a reload takes effect on the next click.
        for (final LoadedEntity entity : registry.get().listeners("mcjavapaperplugin/on/inventory-click")) {
            // Listeners of other packs are skipped.
            if (!entity.packId.equalsIgnoreCase(screen.packId)) {
                continue;
            }
            Runs.fire(entity, "mcjavapaperplugin/on/inventory-click",
                    player, screen.tag, (double) slot,
                    shown == null ? null : shown.clone(),
                    click);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClickLate(final InventoryClickEvent event) {
        // Cancels the click again at the highest priority.
        if (event.getView().getTopInventory().getHolder(false) instanceof PackInventory) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(final InventoryDragEvent event) {
        // A drag reaches a slot without a click, so it is cancelled on any pack screen.
        if (event.getView().getTopInventory().getHolder(false) instanceof PackInventory) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDragLate(final InventoryDragEvent event) {
        // Same check at the highest priority, so a drag cannot be uncancelled by another plugin.
        onDrag(event);
    }

    /**
     * The kind of click as a listener reads it. A kind without its own name goes through as
     * Bukkit's name in lower case with dashes.
     */
    static String clickName(final ClickType click) {
        return switch (click) {
            case LEFT -> "left";
            case RIGHT -> "right";
            case SHIFT_LEFT -> "shift-left";
            case SHIFT_RIGHT -> "shift-right";
            case MIDDLE -> "middle";
            case NUMBER_KEY -> "number-key";
            case DOUBLE_CLICK -> "double";
            case DROP, CONTROL_DROP -> "drop";
            // Example: a kind named SWAP_OFFHAND reads as "swap-offhand".
            default -> click.name().toLowerCase(Locale.ROOT).replace('_', '-');
        };
    }
}

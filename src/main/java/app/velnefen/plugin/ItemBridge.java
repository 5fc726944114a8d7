package app.velnefen.plugin;

import app.velnefen.platform.EventHandle;
import app.velnefen.platform.ItemService;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;

import java.util.Locale;
import java.util.function.Supplier;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Feeds an item's events to the entity whose identity is carried on the stack.
 *
 * <p>The listener dispatches by looking the entity up from the stack's identity.
 */
public final class ItemBridge implements Listener {

    private final Supplier<PackRegistry> registry;
    private final ItemService items;

    /**
     * @param registry re-read on every event
     * @param items    reads the identity off a stack
     */
    public ItemBridge(final Supplier<PackRegistry> registry, final ItemService items) {
        if (registry == null || items == null) {
            throw new IllegalArgumentException("the bridge needs a registry and an item service");
        }
        this.registry = registry;
        this.items = items;
    }

    /** Right clicks and left clicks with the item, on air or on a block, unless something stopped them. */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onInteract(final PlayerInteractEvent event) {
        final ItemStack used = event.getItem();
        if (used == null || CancellableBridge.stopped(event)) {
            return;
        }
        final String trigger = switch (event.getAction()) {
            case RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK -> "mcjavapaperplugin/on-item/right-click";
            case LEFT_CLICK_AIR, LEFT_CLICK_BLOCK -> "mcjavapaperplugin/on-item/left-click";
            // Physical actions such as stepping on a pressure plate fire nothing.
            default -> null;
        };
        if (trigger == null) {
            return;
        }
        // The clicked block and its location, if a block was clicked.
        final Object block = event.getClickedBlock() == null ? ""
                : CancellableBridge.key(event.getClickedBlock().getType());
        final Object where = event.getClickedBlock() == null ? null : event.getClickedBlock().getLocation();
        fire(used, trigger, event, "a click", event.getPlayer(), used, block, where);
    }

    /** Used the item in the interacting hand on an entity. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onUseOnEntity(final PlayerInteractEntityEvent event) {
        final Player player = event.getPlayer();
        // The item in the hand that did the interacting, which may be the off hand.
        final ItemStack used = player.getInventory().getItem(event.getHand());
        final Entity target = event.getRightClicked();
        fire(used, "mcjavapaperplugin/on-item/use-entity", event,
                "a use on an entity", player, used,
                target instanceof Player hit ? hit : null,
                type(target));
    }

    /** A player struck an entity with the item in the main hand. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onAttack(final EntityDamageByEntityEvent event) {
        // Hits by projectiles or mobs are ignored; only a player striking directly counts.
        if (!(event.getDamager() instanceof Player attacker)) {
            return;
        }
        // The main hand is read at the time of the hit, which is the item credited with it.
        final ItemStack held = attacker.getInventory().getItemInMainHand();
        final Entity victim = event.getEntity();
        fire(held, "mcjavapaperplugin/on-item/attack", event,
                "a hit", attacker, held,
                victim instanceof Player hurt ? hurt : null,
                type(victim), event.getDamage());
    }

    /** Broke a block with the item in the main hand. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBreakBlock(final BlockBreakEvent event) {
        final ItemStack held = event.getPlayer().getInventory().getItemInMainHand();
        fire(held, "mcjavapaperplugin/on-item/break-block", event,
                "a block break", event.getPlayer(), held,
                CancellableBridge.key(event.getBlock().getType()),
                event.getBlock().getLocation());
    }

    /** Placed a block from the item. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlaceBlock(final BlockPlaceEvent event) {
        final ItemStack placed = event.getItemInHand();
        fire(placed, "mcjavapaperplugin/on-item/place-block", event,
                "a block place", event.getPlayer(), placed,
                CancellableBridge.key(event.getBlockPlaced().getType()),
                event.getBlock().getLocation());
    }

    /** Was consumed. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onConsume(final PlayerItemConsumeEvent event) {
        final ItemStack eaten = event.getItem();
        fire(eaten, "mcjavapaperplugin/on-item/consume", event,
                "a consume", event.getPlayer(), eaten);
    }

    /** Switched hands; each item is told whether it is going to the off hand. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onSwapHands(final PlayerSwapHandItemsEvent event) {
        final ItemStack toMain = event.getMainHandItem();
        final ItemStack toOff = event.getOffHandItem();
        fire(toMain, "mcjavapaperplugin/on-item/swap-hands", event,
                "a hand swap", event.getPlayer(), toMain, Boolean.FALSE);
        fire(toOff, "mcjavapaperplugin/on-item/swap-hands", event,
                "a hand swap", event.getPlayer(), toOff, Boolean.TRUE);
    }

    /** Took durability damage. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onWear(final PlayerItemDamageEvent event) {
        final ItemStack worn = event.getItem();
        fire(worn, "mcjavapaperplugin/on-item/damage", event,
                "wear", event.getPlayer(), worn, (double) event.getDamage());
    }

    /** Broke; fired without a cancellable handle. */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onBroke(final PlayerItemBreakEvent event) {
        // The break cannot be stopped, so only the plain fire is used.
        final ItemStack broken = event.getBrokenItem();
        fireDone(broken, "mcjavapaperplugin/on-item/break", event.getPlayer(), broken);
    }

    /** Was dropped. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDrop(final PlayerDropItemEvent event) {
        final ItemStack dropped = event.getItemDrop().getItemStack();
        fire(dropped, "mcjavapaperplugin/on-item/drop", event,
                "a drop", event.getPlayer(), dropped);
    }

    /** Was picked up by a player. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPickup(final EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        final ItemStack taken = event.getItem().getItemStack();
        fire(taken, "mcjavapaperplugin/on-item/pickup", event,
                "a pickup", player, taken);
    }

    /**
     * The held slot changed: the item in the previous slot is deselected, then the item in the new
     * slot is selected.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onHeld(final PlayerItemHeldEvent event) {
        final Player player = event.getPlayer();
        final ItemStack taken = player.getInventory().getItem(event.getNewSlot());
        // Slots are read from the inventory before the change takes effect, so the previous slot
        // still holds the item being left.
        final ItemStack left = player.getInventory().getItem(event.getPreviousSlot());
        // Deselect runs before select; a cancel by either keeps the old slot held.
        fire(left, "mcjavapaperplugin/on-item/deselect", event,
                "a deselect", player, left, (double) event.getPreviousSlot());
        fire(taken, "mcjavapaperplugin/on-item/select", event,
                "a select", player, taken, (double) event.getNewSlot());
    }

    /**
     * An armour slot changed: the old item is told it was unequipped, then the new item that it
     * was equipped.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onArmour(final PlayerArmorChangeEvent event) {
        // The slot name in lower case, e.g. HEAD becomes "head".
        final String where = event.getSlot().name().toLowerCase(Locale.ROOT);
        final ItemStack off = event.getOldItem();
        final ItemStack on = event.getNewItem();
        fireDone(off, "mcjavapaperplugin/on-item/unequip", event.getPlayer(), off, where);
        fireDone(on, "mcjavapaperplugin/on-item/equip", event.getPlayer(), on, where);
    }

    private static String type(final Entity entity) {
        // A null entity gives the empty string; otherwise the namespaced type key, such as
        // "minecraft:zombie".
        return entity == null ? "" : entity.getType().getKey().toString();
    }

    /**
     * Runs the trigger with a handle on the event, so the graph can judge it; the handle is
     * retired afterwards.
     */
    private void fire(final ItemStack stack, final String trigger, final Cancellable event,
                      final String what, final Object... data) {
        final LoadedEntity entity = listening(stack, trigger);
        if (entity == null) {
            return;
        }
        // The description names the entity so a graph misusing the handle can be told which one.
        final EventHandle handle = new EventHandle(event, what + " with " + entity.qualifiedId());
        try {
            Runs.fireInEvent(entity, trigger, handle, data);
        } finally {
            // Retired even when the run throws, so the handle cannot change the event after the
            // handler returns.
            handle.retire();
        }
    }

    private void fireDone(final ItemStack stack, final String trigger, final Object... data) {
        final LoadedEntity entity = listening(stack, trigger);
        if (entity == null) {
            return;
        }
        Runs.fire(entity, trigger, data);
    }

    /**
     * Who is listening to a stack, for a trigger.
     *
     * @return the entity, or {@code null} if the stack has no identity or its entity has no
     *         listener for the trigger
     */
    private LoadedEntity listening(final ItemStack stack, final String trigger) {
        final String identity = items.identityOf(stack);
        // A stack with no identity is never dispatched, including a null stack or air.
        if (identity == null || identity.isEmpty()) {
            return null;
        }
        final PackRegistry reg = registry.get();
        final LoadedEntity entity = reg == null ? null : reg.item(identity);
        if (entity == null || entity.graph == null) {
            return null;
        }
        // An entity with no listener for this trigger is treated as not listening, so no handle is
        // made for it.
        return entity.graph.triggersOf(trigger).isEmpty() ? null : entity;
    }
}

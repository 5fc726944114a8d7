// Stand-in for the AdvancedLib menu library, written from this project's calls.
package me.GUSTRUY.AdvancedLib.api.gui;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.HashMap;
import java.util.Map;

import me.GUSTRUY.AdvancedLib.api.gui.core.Component;
import me.GUSTRUY.AdvancedLib.api.gui.core.SlotContent;
import me.GUSTRUY.AdvancedLib.api.gui.events.ClickEvent;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * A menu: one component drawn into an inventory for one viewer. Configured by chained calls,
 * then {@link #open(Player) opened}.
 */
public final class GUI implements InventoryHolder {

    private final Component component;
    /** Section-sign legacy text. */
    private String title = "";
    private int size = 27;
    private Plugin owner;
    /** Ticks between redraws; 0 draws only on open, click and {@link #update()}. */
    private int updateInterval;
    /** Recorded only: the stand-in keeps no navigation history, since nothing goes back. */
    private boolean pushToHistory = true;
    private Runnable onClose;

    private Inventory inventory;
    private Player viewer;
    private ScheduledTask ticker;
    /** What each slot held at the last draw, so a click reaches what the viewer saw. */
    private Map<Integer, SlotContent> drawn = Map.of();

    private GUI(Component component) {
        this.component = component;
    }

    public static GUI of(Component component) {
        return new GUI(component);
    }

    public GUI title(String title) {
        this.title = title;
        return this;
    }

    /** Slot count, a multiple of 9. */
    public GUI size(int size) {
        this.size = size;
        return this;
    }

    /** The plugin the redraw timer runs for. */
    public GUI owner(Plugin owner) {
        this.owner = owner;
        return this;
    }

    public GUI updateInterval(int ticks) {
        this.updateInterval = ticks;
        return this;
    }

    public GUI pushToHistory(boolean push) {
        this.pushToHistory = push;
        return this;
    }

    /** Runs when the viewer closes the menu. */
    public GUI onClose(Runnable handler) {
        this.onClose = handler;
        return this;
    }

    /** Draw the component and show it to the player; starts the redraw timer when one is set. */
    public void open(Player player) {
        if (inventory == null) {
            inventory = Bukkit.createInventory(this, size, LegacyComponentSerializer.legacySection().deserialize(title));
        }
        viewer = player;
        update();
        player.openInventory(inventory);
        if (updateInterval > 0 && owner != null && ticker == null) {
            ticker = player.getScheduler().runAtFixedRate(owner, task -> update(), null, updateInterval, updateInterval);
        }
    }

    /** Redraw every slot from what the component renders now. */
    public void update() {
        if (inventory == null) return;
        Map<Integer, SlotContent> rendered = component.render();
        Map<Integer, SlotContent> now = new HashMap<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            SlotContent content = rendered.get(slot);
            inventory.setItem(slot, content == null ? null : content.item());
            if (content != null) now.put(slot, content);
        }
        drawn = now;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** A click on a menu slot, already cancelled: the slot's content handles it, then the menu redraws. */
    void click(InventoryClickEvent event) {
        SlotContent content = drawn.get(event.getRawSlot());
        if (content == null) return;
        Player player = event.getWhoClicked() instanceof Player clicker ? clicker : null;
        content.click(new ClickEvent(player, event.getRawSlot(), event));
        update();
    }

    /** The viewer closed the menu: stop redrawing, run the close handler, then let slots hand back items. */
    void closed(HumanEntity who) {
        if (viewer == null || !viewer.getUniqueId().equals(who.getUniqueId())) return;
        viewer = null;
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        if (onClose != null) onClose.run();
        for (SlotContent content : drawn.values()) content.closed(who);
    }
}

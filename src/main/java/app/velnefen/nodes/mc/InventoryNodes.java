/*
 * Registers nodes that open a pack-owned chest window filled from a list, set one slot of such a
 * window, and close a player's window. Each node reads its inputs, the pack id and the item
 * service first. It then hands the change to NodeSupport.runFor for the player and emits right
 * after the hand-off. Set-slot only touches a top window whose PackInventory holder carries the
 * running pack's id. shown turns each list entry or slot value into the stack that is displayed.
 */
package app.velnefen.nodes.mc;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.value.Values;
import app.velnefen.platform.ItemService;
import app.velnefen.platform.McValues;
import app.velnefen.platform.PlatformServices;
import app.velnefen.platform.Text;
import app.velnefen.platform.paper.PackInventory;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Containers: the windows a pack opens for a player. Every change to them is handed to
 * NodeSupport.runFor for the player.
 */
final class InventoryNodes {
  /**
   * A window holds at most six rows of nine slots.
   */
  static final int MAX_ROWS = 6;

  private InventoryNodes() {}

  static void register(NodeRegistry registry, PlatformServices installed) {

    registry.flow(
        "mcjavapaperplugin/inventory/open",
        ctx -> {
          Player player = NodeSupport.player(ctx, 0);
          if (player == null) return;
          String title = Values.asString(ctx.input(1));
          // Rows default to 3 and are clamped to 1..6, so 0 gives 9 slots and 10 gives 54.
          int rows = Math.max(1, Math.min(MAX_ROWS, Values.asInt(ctx.input(2), 3)));
          List<Object> items = Values.asList(ctx.input(3));
          String tag = Values.asString(ctx.input(4)).trim();
          // The pack id and the item service are captured here, so the task given to runFor uses
          // these values.
          String packId = ctx.runtime() == null ? "" : ctx.runtime().packId();
          ItemService service = NodeSupport.items(ctx, installed);
          NodeSupport.runFor(
              ctx,
              player,
              () -> {
                // The holder has to exist before the inventory it is given to, so attach links the
                // two after creation.
                PackInventory holder = new PackInventory(packId, tag);
                Inventory inventory =
                    Bukkit.createInventory(holder, rows * 9, Text.of(title));
                holder.attach(inventory);
                // Items past the window's size are dropped. Slots past the list stay empty, as
                // does a slot whose entry shown turns into null.
                for (int slot = 0; slot < Math.min(items.size(), inventory.getSize()); slot++) {
                  inventory.setItem(slot, shown(items.get(slot), service));
                }
                player.openInventory(inventory);
              });
          ctx.emit();
        });

    registry.flow(
        "mcjavapaperplugin/inventory/set-slot",
        ctx -> {
          Player player = NodeSupport.player(ctx, 0);
          if (player == null) return;
          // A missing slot reads as -1, which the range check below refuses.
          int slot = Values.asInt(ctx.input(1), -1);
          Object raw = ctx.input(2);
          String packId = ctx.runtime() == null ? "" : ctx.runtime().packId();
          ItemService service = NodeSupport.items(ctx, installed);
          NodeSupport.runFor(
              ctx,
              player,
              () -> {
                // Only a window this pack opened: a pack must never rewrite a chest it didn't open.
                Inventory top = player.getOpenInventory().getTopInventory();
                InventoryHolder holder = top.getHolder(false);
                // Any other holder, another pack's window, or a slot outside 0..size-1 leaves the
                // window as it is. For example, slot 27 of a three-row window, which has 27 slots,
                // is refused.
                if (!(holder instanceof PackInventory mine)
                    || !mine.packId.equals(packId)
                    || slot < 0
                    || slot >= top.getSize()) {
                  return;
                }
                top.setItem(slot, shown(raw, service));
              });
          ctx.emit();
        });

    registry.flow(
        "mcjavapaperplugin/inventory/close",
        ctx -> {
          Player player = NodeSupport.player(ctx, 0);
          if (player == null) return;
          NodeSupport.runFor(ctx, player, player::closeInventory);
          ctx.emit();
        });
  }

  /** What a container shows in one slot: a given item, else an item built from its id. */
  private static ItemStack shown(Object raw, ItemService service) {
    ItemStack given = McValues.item(raw);
    // A given item is cloned, so the stack placed in the window is not the pin's own object.
    if (given != null) return given.clone();
    String reference = Values.asString(raw).trim();
    // null leaves the slot empty.
    if (reference.isEmpty()) return null;
    // When a service exists its result is used as it comes, with no fallback to a plain material.
    if (service != null) return service.build(reference, 1);
    Material material = McValues.material(reference, null);
    // Without a service only a plain material id that names an item is shown; anything else gives
    // null.
    return material != null && material.isItem() ? new ItemStack(material) : null;
  }
}

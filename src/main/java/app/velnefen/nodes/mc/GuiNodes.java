package app.velnefen.nodes.mc;

import app.velnefen.core.graph.FlowContext;
import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.ui.GuiSpec;
import app.velnefen.core.value.Values;
import app.velnefen.platform.GuiAnswer;
import app.velnefen.platform.GuiService;
import app.velnefen.platform.ItemService;
import app.velnefen.platform.McValues;
import app.velnefen.platform.PlatformServices;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Menus the server draws, and the answers a run gives when the server asks. A listener cannot wait, so
 * it asks and moves on, and the menu is drawn a moment later from whatever the run answered in time.
 */
final class GuiNodes {
  private GuiNodes() {}

  static void register(NodeRegistry registry, PlatformServices installed) {
    registry.flow(
        "mcjavapaperplugin/gui/open",
        ctx -> {
          Player player = NodeSupport.player(ctx, 0);
          // Missing player or gui service stops the flow without emitting.
          if (player == null) return;
          GuiService gui = NodeSupport.gui(ctx, installed);
          if (gui == null) return;
          // A spec wins: the recipe a menu node built is drawn. Failing that, a gui by its id.
          Object target = ctx.input(1);
          if (target instanceof GuiSpec spec) gui.open(player, spec);
          else {
            String id = Values.asString(target).trim();
            // A blank id stops the flow here rather than opening nothing.
            if (id.isEmpty()) {
              ctx.log("WARN", "no gui named on input 1, stopping here");
              return;
            }
            gui.open(player, id);
          }
          ctx.emit();
        });
    registry.flow(
        "mcjavapaperplugin/gui/refresh",
        ctx -> {
          Player player = NodeSupport.player(ctx, 0);
          if (player == null) return;
          GuiService gui = NodeSupport.gui(ctx, installed);
          if (gui == null) return;
          GuiService.Handle handle = gui.handle(player);
          // No open menu: nothing to redraw.
          if (handle != null && handle.isOpen()) handle.refresh();
          ctx.emit();
        });
    registry.flow(
        "mcjavapaperplugin/gui/set-page",
        ctx -> {
          Player player = NodeSupport.player(ctx, 0);
          if (player == null) return;
          GuiService gui = NodeSupport.gui(ctx, installed);
          if (gui == null) return;
          GuiService.Handle handle = gui.handle(player);
          // Page defaults to 1 when input 1 is missing or not a number.
          if (handle != null && handle.isOpen()) handle.turnTo(Values.asInt(ctx.input(1), 1));
          ctx.emit();
        });
    registry.pure(
        "mcjavapaperplugin/gui/page",
        pins -> {
          Player player = McValues.player(pins.get(0));
          // Pure nodes have no run context, so only the installed service is consulted.
          GuiService gui = installed == null ? null : installed.gui();
          GuiService.Handle handle =
              player == null || gui == null ? null : gui.handle(player);
          // Closed or missing menu reads as page 0 of 0 with false.
          if (handle == null || !handle.isOpen()) return new Pins(0.0, 0.0, Boolean.FALSE);
          return new Pins(
              (double) handle.page(), (double) handle.pageCount(), Boolean.TRUE);
        });
    // The answers. All of them go through the question the server asked; without one they only
    // log a warning.
    registry.flow(
        "mcjavapaperplugin/gui/list-items",
        ctx -> { answer(ctx, "List Items", ctx.input(0)); ctx.emit(); });
    registry.flow(
        "mcjavapaperplugin/gui/show-element",
        ctx -> {
          // A missing or unreadable input shows the element.
          answer(ctx, "Show Element", Values.asBool(ctx.input(0), true));
          ctx.emit();
        });
    registry.flow(
        "mcjavapaperplugin/gui/close",
        ctx -> {
          Player player = NodeSupport.player(ctx, 0);
          if (player == null) return;
          GuiService gui = NodeSupport.gui(ctx, installed);
          if (gui == null) return;
          gui.close(player);
          ctx.emit();
        });
    containers(registry, installed);
    // Every menu node needs AdvancedLib.
    registry.needs(
        "AdvancedLib",
        "mcjavapaperplugin/gui/open",
        "mcjavapaperplugin/gui/refresh",
        "mcjavapaperplugin/gui/set-page",
        "mcjavapaperplugin/gui/page",
        "mcjavapaperplugin/gui/list-items",
        "mcjavapaperplugin/gui/show-element",
        "mcjavapaperplugin/gui/close",
        "mcjavapaperplugin/gui/slots-read",
        "mcjavapaperplugin/gui/slots-set");
  }

  /** The menu's containers: reading and filling the slots a menu declared. */
  private static void containers(NodeRegistry registry, PlatformServices installed) {
    registry.pure(
        "mcjavapaperplugin/gui/slots-read",
        pins -> {
          Player player = McValues.player(pins.get(0));
          GuiService gui = installed == null ? null : installed.gui();
          GuiService.Handle handle =
              player == null || gui == null ? null : gui.handle(player);
          // No menu gives an empty list and count 0, never null.
          if (handle == null) return new Pins(new ArrayList<>(), 0.0);
          List<ItemStack> held = handle.stacks(Values.asString(pins.get(1)));
          // Copied so the pin does not share the handle's list.
          return new Pins(new ArrayList<ItemStack>(held), (double) held.size());
        });
    registry.flow(
        "mcjavapaperplugin/gui/slots-set",
        ctx -> {
          Player player = NodeSupport.player(ctx, 0);
          if (player == null) return;
          // Checked before anything else: filling a menu slot needs player.inventory.
          if (!NodeSupport.allowed(ctx, "player.inventory")) {
            // Refused permission publishes an empty leftover list before emitting, so downstream
            // pins always have a value.
            ctx.publish(new Pins(new ArrayList<>()));
            ctx.emit();
            return;
          }
          GuiService gui = NodeSupport.gui(ctx, installed);
          GuiService.Handle handle = gui == null ? null : gui.handle(player);
          if (handle == null) {
            // No menu: nothing is placed and the leftover list stays empty.
            ctx.publish(new Pins(new ArrayList<>()));
            ctx.emit();
            return;
          }
          List<ItemStack> wanted = new ArrayList<>();
          for (Object entry : Values.asList(ctx.input(2))) {
            // Each entry becomes one stack, AIR for blanks, so leftover positions line up with the
            // input list.
            wanted.add(stackOf(entry, NodeSupport.items(ctx, installed)));
          }
          // Input 1 names the container; whatever does not fit comes back as leftover.
          List<ItemStack> leftover = handle.fill(Values.asString(ctx.input(1)), wanted);
          ctx.publish(new Pins(new ArrayList<ItemStack>(leftover)));
          ctx.emit();
        });
  }

  /**
   * One wished-to-place stack: an item pin as drawn, else an id built through the pack's own items.
   * AIR where neither says anything -- not null, so the returned list keeps its shape whatever went
   * wrong.
   */
  private static ItemStack stackOf(Object entry, ItemService items) {
    ItemStack given = McValues.item(entry);
    if (given != null) return given;
    String reference = Values.asString(entry).trim();
    if (reference.isEmpty()) return new ItemStack(Material.AIR);
    ItemStack built = items == null ? null : items.build(reference, 1);
    return built == null ? new ItemStack(Material.AIR) : built;
  }

  private static void answer(FlowContext ctx, String nodeName, Object value) {
    // A GuiAnswer is attached only while a menu listener is asking.
    GuiAnswer question = ctx.run == null ? null : ctx.run.attachment(GuiAnswer.class);
    if (question == null) {
      ctx.log(
          "WARN",
          nodeName
              + " answers a menu's question, and nothing asked one here: it belongs under On Menu"
              + " List or On Menu Show, not under this trigger");
    } else if (!question.answer(value)) {
      ctx.log(
          "WARN",
          nodeName
              + " came too late for "
              + question.what()
              + ": the menu was drawn when its listener returned, so answer before the first"
              + " delay");
    }
  }
}

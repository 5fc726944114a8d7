package app.velnefen.nodes.mc;

import app.velnefen.core.graph.CompiledNode;
import app.velnefen.core.graph.FlowContext;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.graph.Run;
import app.velnefen.core.graph.Scheduler;
import app.velnefen.core.graph.Services;
import app.velnefen.core.ui.ItemSpec;
import app.velnefen.core.value.Values;
import app.velnefen.platform.GuiService;
import app.velnefen.platform.ItemService;
import app.velnefen.platform.McValues;
import app.velnefen.platform.PlatformServices;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Resolution and gating helpers shared by the per-section node classes, so each section file only
 * carries its own node logic.
 *
 * <p>A pin that does not hold what the node needs logs a warning and the helper returns null, so the
 * node can stop that path.
 */
final class NodeSupport {

  private NodeSupport() {
  }

  // ---- input resolution -----------------------------------------------------------------

  /** The online player at {@code pin}, or null after a warning when it is not one. */
  static Player player(FlowContext ctx, int pin) {
    Player p = McValues.player(ctx.input(pin));
    if (p == null) {
      ctx.log("WARN", "input " + pin + " is not an online player ("
          + Values.describe(ctx.input(pin)) + "), stopping here");
    }
    return p;
  }

  /** The entity at {@code pin}, or null after a warning when it is not one. */
  static Entity entity(FlowContext ctx, int pin) {
    Entity e = McValues.entity(ctx.input(pin));
    if (e == null) {
      ctx.log("WARN", "input " + pin + " is not an entity ("
          + Values.describe(ctx.input(pin)) + "), stopping here");
    }
    return e;
  }

  // ---- item construction ----------------------------------------------------------------

  /**
   * Builds an item stack from two pins: {@code refPin} may be a ready stack, a stack reference, or a
   * material name; {@code amountPin} is an optional amount (-1 for none).
   */
  static ItemStack item(FlowContext ctx, int refPin, int amountPin, ItemService items) {
    Object refIn = ctx.input(refPin);
    Object amtIn = amountPin < 0 ? null : ctx.input(amountPin);
    // A missing amount pin means 1; zero, negative or unreadable amounts are raised to 1.
    int amount = amtIn == null ? 1 : Math.max(1, Values.asInt(amtIn, 1));
    ItemStack given = McValues.item(refIn);
    if (given != null) {
      ItemStack copy = given.clone();
      // A given stack keeps its own amount unless an amount pin was wired, and it is capped at the
      // stack's max size; the clone leaves the source untouched.
      if (amtIn != null) copy.setAmount(Math.min(amount, copy.getMaxStackSize()));
      return copy;
    }
    String refName = Values.asString(refIn).trim();
    // The item service decides what an unknown or empty name builds; its result may be null.
    if (items != null) return items.build(refName, amount);
    // No service: resolve the material directly.
    Material material = McValues.material(refName, Material.STONE);
    // Without a service, unknown names become stone and the amount is clamped to 1..max stack, for
    // example 100 ender pearls gives 16.
    return new ItemStack(material, Math.max(1, Math.min(amount, material.getMaxStackSize())));
  }

  /**
   * Resolves a stack reference at {@code pin}: a ready stack passes through, anything else is
   * treated as a library reference and built with amount 1. Null when it resolves to nothing.
   */
  static ItemStack stack(Pins in, int pin, PlatformServices s) {
    Object raw = in.get(pin);
    ItemStack direct = McValues.item(raw);
    // A ready stack is returned as is, not copied, so callers that change it change the input.
    if (direct != null) return direct;
    String ref = Values.asString(raw).trim();
    if (ref.isEmpty()) return null;
    ItemService items = s == null ? null : s.items();
    return items != null ? items.build(ref, 1) : null;
  }

  /** An {@link ItemSpec} from the shared material/name/lore/amount/model pins of an item node. */
  static ItemSpec spec(Pins in, int material, int name, int lore, int amount, int model) {
    ItemSpec spec = ItemSpec.of(Values.asString(in.get(material)));
    Object nameIn = in.get(name);
    spec.name = Values.isBlank(nameIn) ? null : Values.asString(nameIn);
    spec.lore = ItemSpec.loreOf(in.get(lore));
    spec.amount = Math.max(1, Values.asInt(in.get(amount), 1));
    Object modelIn = in.get(model);
    // A blank model pin means no custom model data instead of 0.
    spec.customModelData = Values.isBlank(modelIn) ? null : Values.asInt(modelIn);
    return spec;
  }

  // ---- services and gates ---------------------------------------------------------------

  /** The platform service bundle: the run's when it is one, else the one the node was built with. */
  static PlatformServices platform(FlowContext ctx, PlatformServices installed) {
    Services services =
        ctx.runtime() == null ? null : ctx.runtime().services();
    // The run's services win only when they are a full platform bundle; otherwise the one passed
    // in at registration is used.
    if (services instanceof PlatformServices ps) return ps;
    return installed;
  }

  /** The installed menu service, or null after a warning. */
  static GuiService gui(FlowContext ctx, PlatformServices installed) {
    PlatformServices svc = platform(ctx, installed);
    // With no bundle at all, a lone GuiService registered on the run is still found.
    GuiService gui = svc != null ? svc.gui() : lookup(ctx, GuiService.class);
    if (gui == null) ctx.log("WARN", "no gui service is installed, this node did nothing");
    return gui;
  }

  /** The item resolver, when a service installed one. */
  static ItemService items(FlowContext ctx, PlatformServices installed) {
    PlatformServices svc = platform(ctx, installed);
    return svc != null ? svc.items() : lookup(ctx, ItemService.class);
  }

  private static <T> T lookup(FlowContext ctx, Class<T> type) {
    Services services =
        ctx.runtime() == null ? null : ctx.runtime().services();
    return services == null ? null : services.get(type);
  }

  /**
   * Whether the pack was granted {@code capability}. Refused nodes log once per node per run, so a
   * denied call inside a loop cannot bury the log.
   */
  static boolean allowed(FlowContext ctx, String capability) {
    Services services =
        ctx.runtime() == null ? null : ctx.runtime().services();
    if (services != null && services.capability(capability)) return true;
    // The once key combines node id and capability, so each node warns at most once per run per
    // capability; without a run it warns every call.
    if (ctx.run == null || ctx.run.once("denied:" + ctx.node.id + ":" + capability)) {
      ctx.log("WARN", "capability \"" + capability
          + "\" was not granted to this pack, this node did nothing");
    }
    return false;
  }

  // ---- thread hops ----------------------------------------------------------------------

  /**
   * Suspends this run and posts the node onto the thread that owns {@code target} (an entity, a
   * position, or the global region when there is no target).
   *
   * <p>Returns true when the node was posted: the caller must {@code return} at once, before touching
   * the target. The node then executes again on the owning thread. Returns false when the node is
   * already on the owning thread (or there is no scheduler or run), telling it to run inline.
   */
  static boolean moved(FlowContext ctx, Object target) {
    app.velnefen.core.graph.Runtime rt = ctx.runtime();
    Scheduler sch = rt == null ? null : rt.scheduler();
    // Inline execution is used when there is no scheduler, no run to suspend, or the current
    // thread already owns the target.
    if (sch == null || ctx.run == null || sch.owns(target)) return false;
    Run run = ctx.run;
    CompiledNode node = ctx.node;
    // The run has to be suspended before the task is posted, so the resumed execution cannot race
    // the thread still returning.
    Run.Continuation pending = run.suspend();
    // The resumed run executes this same node again, which is why the node must read its inputs in
    // a way that survives being called twice.
    Runnable again = () -> pending.resume(() -> run.execute(node));
    if (target instanceof Entity e) {
      // The entity can be gone by the time its task would run; that is logged.
      String where = run.describe(node);
      // The entity's task can be dropped if the entity is gone; this only logs at debug level and
      // the run stays suspended.
      sch.runFor(e, again, () -> rt.log("debug",
          where + " was dropped: its target is no longer there"));
    } else if (target != null) sch.runAt(target, again);
    else sch.runGlobal(again);
    return true;
  }

  /** Runs {@code task} on the entity's owning thread (see {@link Scheduler#runFor}), even unscheduled. */
  static void runFor(FlowContext ctx, Entity entity, Runnable task) {
    app.velnefen.core.graph.Runtime rt = ctx.runtime();
    Scheduler sch = rt == null ? null : rt.scheduler();
    // Without a scheduler the task runs inline on the caller's thread.
    if (sch == null) task.run();
    else {
      String where = ctx.run == null ? ctx.node.type : ctx.run.describe(ctx.node);
      sch.runFor(entity, task, () -> {
        if (rt != null) rt.log("debug", where + " was dropped: its target is no longer there");
      });
    }
  }

  /** Runs {@code task} on the region owning {@code where} (see {@link Scheduler#runAt}). */
  static void runAt(FlowContext ctx, Object where, Runnable task) {
    Scheduler sch = ctx.runtime() == null ? null : ctx.runtime().scheduler();
    // A null place has no owning region, so the task runs inline rather than globally.
    if (sch == null || where == null) task.run();
    else sch.runAt(where, task);
  }

  /** Runs {@code task} on the Global region (see {@link Scheduler#runGlobal}). */
  static void runGlobal(FlowContext ctx, Runnable task) {
    Scheduler sch = ctx.runtime() == null ? null : ctx.runtime().scheduler();
    if (sch == null) task.run();
    else sch.runGlobal(task);
  }

  /** A location at {@code pin}, or null after a warning when it is not one. */
  static Location where(FlowContext ctx, int pin) {
    Location loc = McValues.location(ctx.input(pin));
    if (loc == null) {
      ctx.log("WARN", "input " + pin + " is not a place ("
          + Values.describe(ctx.input(pin)) + "), stopping here");
    }
    return loc;
  }

  /**
   * The world a pin names, falling back to the main world (with a warning when the named one does
   * not exist). Null only when the server has no worlds at all.
   */
  static World world(FlowContext ctx, int pin) {
    Object raw = ctx.input(pin);
    World named = McValues.world(raw);
    if (named != null) return named;
    // Only a name that is actually given but unknown warns; a blank pin falls back quietly.
    if (!Values.isBlank(raw)) {
      ctx.log("WARN", "no world is called \"" + Values.asString(raw)
          + "\", using the main one instead");
    }
    return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
  }
}

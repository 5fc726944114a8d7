package app.velnefen.nodes.mc;

import app.velnefen.core.graph.CompiledNode;
import app.velnefen.core.graph.FlowContext;
import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.graph.Run;
import app.velnefen.core.value.Values;
import app.velnefen.platform.McValues;
import app.velnefen.platform.PlatformServices;
import app.velnefen.platform.StateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Persistent state nodes: values saved per owner (a player, an entity,
 * a block, a world, a named group or the whole server), backed by the
 * platform state service.
 *
 * <p>Players are keyed by UUID. Flow nodes remember the latest name they
 * have seen for each UUID, which is what the {@code Top} node prints.
 */
final class StateNodes {

  /** The node data key holding the chosen scope. */
  private static final String SCOPE = "scope";
  /** Top's default list length. */
  private static final int DEFAULT_TOP = 10;
  /** Pin offsets, from the owner base, of each scope's target. */
  private static final int PLAYER = 0, ENTITY = 1, BLOCK = 2, WORLD = 3, GROUP = 4;

  private StateNodes() {}

  static void register(NodeRegistry registry, PlatformServices services) {

    registry.pure("mcjavapaperplugin/state/get", (run, node, pins) -> {
      var store = service(run, services);
      String key = Values.asString(pins.get(0)).trim();
      // A missing service or blank key falls back to the default on pin 6 with found = false, the
      // same answer as a key that holds nothing.
      if (store == null || key.isEmpty()) return new Pins(pins.get(6), Boolean.FALSE);
      // Owner pins begin at pin 1, so the scope targets sit on pins 1 to 5 and the default on pin
      // 6 comes after them.
      var owner = ownerOf(run, node, pins, 1);
      if (owner == null) return new Pins(pins.get(6), Boolean.FALSE);
      Object value = store.get(packOf(run), owner, key);
      return value == null
          ? new Pins(pins.get(6), Boolean.FALSE)
          : new Pins(value, Boolean.TRUE);
    });

    registry.pure("mcjavapaperplugin/state/has", (run, node, pins) -> {
      var store = service(run, services);
      String key = Values.asString(pins.get(0)).trim();
      var owner = ownerOf(run, node, pins, 1);
      // Short-circuit order matters: the store is only asked once the service, the key and the
      // owner are all present.
      boolean has = store != null && !key.isEmpty() && owner != null
          && store.has(packOf(run), owner, key);
      return new Pins(has);
    });

    registry.flow("mcjavapaperplugin/state/set", ctx -> {
      var store = service(ctx.run, services);
      String key = Values.asString(ctx.input(0)).trim();
      if (store == null || refused(ctx, key)) return;
      // Input 1 carries the value, so the owner pins start at 2; remember uses the same base to
      // read the Player and Entity pins.
      var owner = ownerOf(ctx, 2);
      if (owner == null) return;
      // The name is recorded before the write so that Top can label this owner as soon as the
      // value exists.
      remember(store, ctx, owner, 2);
      store.set(packOf(ctx.run), owner, key, ctx.input(1));
      ctx.emit();
    });

    registry.flow("mcjavapaperplugin/state/add", ctx -> {
      var store = service(ctx.run, services);
      String key = Values.asString(ctx.input(0)).trim();
      if (store == null || refused(ctx, key)) return;
      var owner = ownerOf(ctx, 2);
      if (owner == null) return;
      remember(store, ctx, owner, 2);
      // A missing or unreadable amount counts as 1.0, so an unwired Add works as an increment; the
      // new total is published.
      double total = store.add(packOf(ctx.run), owner, key, Values.asDouble(ctx.input(1), 1.0));
      ctx.emit(new Pins(total));
    });

    // Deleting is setting the value to null.
    registry.flow("mcjavapaperplugin/state/delete", ctx -> {
      var store = service(ctx.run, services);
      String key = Values.asString(ctx.input(0)).trim();
      if (store == null || refused(ctx, key)) return;
      // Delete has no value input, so its owner pins start at 1, not 2.
      var owner = ownerOf(ctx, 1);
      if (owner == null) return;
      store.set(packOf(ctx.run), owner, key, null);
      ctx.emit();
    });

    // A leaderboard: the highest values under one key, with their owners' names.
    registry.pure("mcjavapaperplugin/state/top", (run, node, pins) -> {
      var store = service(run, services);
      String key = Values.asString(pins.get(0)).trim();
      if (store == null || key.isEmpty()) return new Pins(List.of(), List.of());
      // The count is truncated toward zero, so 3.9 asks for 3; an absent count asks for
      // DEFAULT_TOP (10).
      int count = (int) Values.asDouble(pins.get(1), DEFAULT_TOP);
      List<StateService.Entry> top = store.top(packOf(run), key, count);
      // Names and values are two parallel lists in the store's order, so index i of one matches
      // index i of the other.
      List<Object> names = new ArrayList<>(top.size());
      List<Object> values = new ArrayList<>(top.size());
      for (StateService.Entry e : top) {
        names.add(e.name());
        values.add(e.value());
      }
      return new Pins(names, values);
    });
  }

  /** Which owner this node addresses; defaults to "player". */
  private static String scopeOf(CompiledNode node) {
    // A null node or a blank stored scope both end up as "player"; case is ignored, so "World" and
    // "world" match.
    Object stored = node == null ? null : node.data(SCOPE);
    String scope = Values.asString(stored).trim().toLowerCase(Locale.ROOT);
    return scope.isEmpty() ? "player" : scope;
  }

  /**
   * The owner the chosen scope names, or null when the pin that names
   * it holds nothing fitting; every missing target is reported to the
   * pack's log.
   */
  private static StateService.Owner ownerOf(Run run, CompiledNode node, Pins pins, int base) {
    String scope = scopeOf(node);
    return switch (scope) {
      // Server needs no target, so it never reports a missing pin.
      case "server" -> StateService.Owner.SERVER;
      case "group" -> {
        String name = Values.asString(pins.get(base + GROUP)).trim();
        yield name.isEmpty()
            ? missing(run, scope, "a Group name", pins.get(base + GROUP))
            : StateService.Owner.group(name);
      }
      case "world" -> {
        World world = McValues.world(pins.get(base + WORLD));
        yield world == null ? missing(run, scope, "a World", pins.get(base + WORLD))
            : StateService.Owner.world(world.getName());
      }
      case "block" -> {
        Location at = McValues.location(pins.get(base + BLOCK));
        // A location with no world cannot be turned into a block owner, since the owner is keyed
        // by world name.
        if (at == null || at.getWorld() == null) {
          yield missing(run, scope, "a Block (a location)", pins.get(base + BLOCK));
        }
        // Block coordinates are floored, so every position inside one block, such as x 10.2 and x
        // 10.9, maps to the same owner.
        yield StateService.Owner.block(
            at.getWorld().getName(), at.getBlockX(), at.getBlockY(), at.getBlockZ());
      }
      case "entity" -> {
        UUID id = entityId(pins.get(base + ENTITY));
        if (id == null) {
          yield missing(run, scope, "an Entity", pins.get(base + ENTITY));
        }
        // A player given on the Entity pin is stored as a player owner, so it shares values with
        // the Player scope and gets a remembered name.
        yield McValues.player(pins.get(base + ENTITY)) == null
            ? StateService.Owner.entity(id) : StateService.Owner.player(id);
      }
      // Every unknown scope name is treated as player.
      default -> {
        Object subject = pins.get(base + PLAYER);
        Player p = McValues.player(subject);
        if (p != null) {
          yield StateService.Owner.player(p.getUniqueId());
        }
        // A bare UUID is accepted for offline players; remember cannot name it because no Player
        // object exists.
        if (subject instanceof UUID id) {
          yield StateService.Owner.player(id);
        }
        yield missing(run, "player", "a Player", subject);
      }
    };
  }

  private static StateService.Owner ownerOf(FlowContext ctx, int base) {
    return ownerOf(ctx.run, ctx.node, ctx.inputs, base);
  }

  /** The UUID behind an entity target: a live entity, a UUID, or text holding one. */
  private static UUID entityId(Object pin) {
    Entity e = McValues.entity(pin);
    if (e != null) return e.getUniqueId();
    if (pin instanceof UUID id) return id;
    try {
      // Text that is not a UUID, including the empty string, throws here and gives null.
      return UUID.fromString(Values.asString(pin).trim());
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  /** Say why the chosen target is absent, and name the way to store it anyway. */
  private static StateService.Owner missing(Run run, String scope, String wanted, Object pin) {
    // Without a runtime the warning is dropped, but null is still returned, so the node still does
    // nothing.
    if (run != null && run.runtime != null) {
      run.runtime.log("warn", "this node saves for \"" + scope + "\" and needs "
          + wanted + " on that pin (" + Values.describe(pin)
          + " is not one), so it did nothing. Set Scope to \"server\" for a value that belongs"
          + " to the whole server.");
    }
    return null;
  }

  /** Keep the name for this UUID current, so Top can print one. */
  private static void remember(
      StateService store, FlowContext ctx, StateService.Owner owner, int base) {
    // Only player owners have a name worth keeping; other kinds return right away.
    UUID uuid = owner.kind() == StateService.Owner.Kind.PLAYER ? owner.uuid() : null;
    if (uuid == null) return;
    // Prefer the Player pin; fall back to the Entity pin.
    Player p = McValues.player(ctx.input(base));
    if (p == null) p = McValues.player(ctx.input(base + 1));
    // The UUID must match, so a different player on the other pin never renames this owner.
    if (p != null && p.getUniqueId().equals(uuid)) {
      store.remember(packOf(ctx.run), uuid, p.getName());
    }
  }

  /** Every write needs a key; an empty one stops here with a warning. */
  private static boolean refused(FlowContext ctx, String key) {
    if (!key.isEmpty()) return false;
    ctx.log("WARN", "this node has no Key, so it did nothing");
    return true;
  }

  private static StateService service(Run run, PlatformServices services) {
    // A service on the run's runtime wins over the one passed at registration.
    if (run != null && run.runtime != null && run.runtime.services() != null) {
      StateService s = run.runtime.services().get(StateService.class);
      if (s != null) return s;
    }
    return services == null ? null : services.get(StateService.class);
  }

  private static String packOf(Run run) {
    // With no runtime every value goes under the empty pack id.
    return run != null && run.runtime != null ? run.runtime.packId() : "";
  }
}

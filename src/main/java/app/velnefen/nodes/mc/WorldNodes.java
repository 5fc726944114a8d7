/*
 * Registers the world-facing nodes with the registry: flow nodes that change the world and pure
 * nodes that only read from it. Each flow node first checks its inputs. Bad input logs a warning
 * and ends the chain without emitting. It then asks NodeSupport.allowed for a permission, and a
 * refusal still emits so the chain goes on. Accepted work is handed to NodeSupport.runGlobal or
 * runAt, and the node emits after that hand-off. The private helpers turn pin values into
 * command-template words, entity types and particles, and accept names with or without a
 * namespace.
 */
package app.velnefen.nodes.mc;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.value.Values;
import app.velnefen.platform.McValues;
import app.velnefen.platform.PackRuntime;
import app.velnefen.platform.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The nodes that touch the world: broadcasts, console commands, blocks,
 * items, lightning, mobs, sounds, particles, time and weather.
 *
 * <p>Each node that changes something asks {@code NodeSupport.allowed}
 * for its permission first, and passes on without acting when refused.
 */
final class WorldNodes {

  private WorldNodes() {}

  /**
   * One call registers every node here, because blocks also calls mobs and this method then calls
   * atmosphere.
   */
  static void register(NodeRegistry registry) {
    registry.flow("mcjavapaperplugin/world/broadcast", ctx -> {
      Component text = Text.of(ctx.input(0));
      // An empty permission broadcasts to everyone; any other text limits receivers to holders of
      // that permission.
      String permission = Values.asString(ctx.input(1)).trim();
      // Inputs are read before the permission check, but a refusal skips the broadcast and still
      // emits.
      if (!NodeSupport.allowed(ctx, "chat.broadcast")) {
        ctx.emit();
        return;
      }
      NodeSupport.runGlobal(ctx, () -> {
        if (permission.isEmpty()) {
          Bukkit.broadcast(text);
        } else {
          Bukkit.broadcast(text, permission);
        }
      });
      ctx.emit();
    });

    // Runs one line as the console; a leading slash is optional.
    registry.flow("mcjavapaperplugin/server/run-command", ctx -> {
      String raw = Values.asString(ctx.input(0)).trim();
      // The second trim handles a space after the slash, so "/ say hi" becomes "say hi".
      if (raw.startsWith("/")) raw = raw.substring(1).trim();
      // An empty command ends the chain with no emit, unlike a refused permission, which emits.
      if (raw.isEmpty()) {
        ctx.log("WARN", "no command on input 0, stopping here");
        return;
      }
      if (!NodeSupport.allowed(ctx, "command.console")) {
        ctx.emit();
        return;
      }
      // Fill the line's template fields from input 1; a failure is logged
      // and the chain goes on without running the command.
      CommandTemplate.Filled filled = CommandTemplate.fill(raw, values(ctx.input(1)));
      // A template that cannot be filled still emits, so later nodes run even though the command
      // never did.
      if (!filled.ok()) {
        ctx.log("WARN", filled.problem());
        ctx.emit();
        return;
      }
      String line = filled.line();
      // The runtime is taken out here so the deferred task can still write to the pack's log.
      var runtime = ctx.runtime();
      NodeSupport.runGlobal(ctx, () -> {
        try {
          // Catching Throwable means any failure inside the command ends up as a log line and
          // never leaves the task.
          Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
        } catch (Throwable t) {
          // Report a failing command in the pack's log rather than fail the run.
          if (runtime != null) {
            runtime.log("WARN", "console command \"" + line + "\" failed: " + t);
          }
        }
      });
      ctx.emit();
    });

    blocks(registry);
    atmosphere(registry);
  }

  /* blocks and mobs */

  private static void blocks(NodeRegistry registry) {
    // Gives the block type's namespaced key, such as "minecraft:stone", or an empty string when
    // the location or its world is missing.
    registry.pure("mcjavapaperplugin/world/get-block", in -> {
      Location at = McValues.location(in.get(0));
      return new Pins(
          at == null || at.getWorld() == null ? "" : at.getBlock().getType().getKey().toString());
    });

    registry.flow("mcjavapaperplugin/world/set-block", ctx -> {
      Location at = NodeSupport.where(ctx, 0);
      // A null location ends the chain without emitting.
      if (at == null) return;
      Material type = McValues.material(ctx.input(1), null);
      // Materials that are not blocks are refused before the permission check, so they end the
      // chain instead of emitting.
      if (type == null || !type.isBlock()) {
        ctx.log("WARN", "\"" + Values.asString(ctx.input(1)) + "\" is not a block, stopping here");
        return;
      }
      if (!NodeSupport.allowed(ctx, "world.modify")) {
        ctx.emit();
        return;
      }
      NodeSupport.runAt(ctx, at, () -> at.getBlock().setType(type));
      ctx.emit();
    });

    registry.flow("mcjavapaperplugin/world/drop-item", ctx -> {
      Location at = NodeSupport.where(ctx, 0);
      if (at == null) return;
      if (!NodeSupport.allowed(ctx, "world.modify")) {
        ctx.emit();
        return;
      }
      ItemStack stack = NodeSupport.item(ctx, 1, 2, NodeSupport.items(ctx, null));
      World world = at.getWorld();
      // A location without a world drops nothing but still emits.
      if (world != null) {
        NodeSupport.runAt(ctx, at, () -> world.dropItemNaturally(at, stack));
      }
      ctx.emit();
    });

    registry.flow("mcjavapaperplugin/world/strike-lightning", ctx -> {
      Location at = NodeSupport.where(ctx, 0);
      if (at == null) return;
      if (!NodeSupport.allowed(ctx, "world.modify")) {
        ctx.emit();
        return;
      }
      // True calls strikeLightning, the real strike; false calls strikeLightningEffect, which only
      // shows the effect.
      boolean real = Values.asBool(ctx.input(1));
      World world = at.getWorld();
      if (world != null) {
        NodeSupport.runAt(ctx, at, () -> {
          if (real) {
            world.strikeLightning(at);
          } else {
            world.strikeLightningEffect(at);
          }
        });
      }
      ctx.emit();
    });

    mobs(registry);
  }

  private static void mobs(NodeRegistry registry) {
    registry.flow("mcjavapaperplugin/world/spawn-mob", ctx -> {
      Location at = NodeSupport.where(ctx, 0);
      // When NodeSupport.moved returns true, the node stops here without publishing or emitting.
      if (at == null || NodeSupport.moved(ctx, at)) return;
      if (!NodeSupport.allowed(ctx, "entity.modify")) {
        // Null and 0.0 are published first so that downstream pins read "no mob, none spawned" and
        // not stale values.
        ctx.publish(new Pins(null, 0.0));
        ctx.emit();
        return;
      }
      EntityType type = entityType(ctx.input(1));
      World world = at.getWorld();
      if (type == null || world == null) {
        ctx.log("WARN", "\"" + Values.asString(ctx.input(1)) + "\" is not a kind of mob, nothing was spawned");
        ctx.publish(new Pins(null, 0.0));
        ctx.emit();
        return;
      }
      // A given name is shown over each mob and keeps it persistent. The
      // count is capped at 20, then at the pack's spawn allowance.
      String named = Values.asString(ctx.input(2)).trim();
      // Missing input defaults to 1; the value is then kept between 1 and EntityNodes.MAX_SPAWN,
      // so -3 gives 1.
      int quantity = Math.max(1, Math.min(Values.asInt(ctx.input(3), 1), EntityNodes.MAX_SPAWN));
      // Only a PackRuntime can reduce the count; any other runtime is given the full quantity.
      int permitted = ctx.runtime() instanceof PackRuntime pack
          ? pack.spawnAllowance(quantity)
          : quantity;
      // The warning is only sent when the allowance cut the request short.
      if (permitted < quantity && ctx.runtime() instanceof PackRuntime pack) {
        pack.warnEvery("spawns", "spawned " + permitted + " of " + quantity
            + " mobs: a pack may spawn 200"
            + " per tick, and a command or a loop asking for more is the usual cause");
      }
      Entity mob = null;
      int spawned = 0;
      // The loop stops at the first refused spawn. spawned counts successes only, and mob holds
      // the last one that succeeded, or null.
      for (int i = 0; i < permitted; i++) {
        try {
          mob = world.spawnEntity(at, type);
        } catch (IllegalArgumentException e) {
          // The server may refuse this kind of entity here: log it and stop.
          ctx.log("WARN", "the server would not spawn a " + type.getKey() + " here: "
              + e.getMessage());
          break;
        }
        // Only a non-empty name marks the mob with a visible name and keeps it persistent.
        if (!named.isEmpty()) {
          mob.customName(Text.of(named));
          mob.setCustomNameVisible(true);
          mob.setPersistent(true);
        }
        spawned++;
      }
      // The last mob spawned and how many came up.
      ctx.publish(new Pins(mob, (double) spawned));
      ctx.emit();
    });

    registry.pure("mcjavapaperplugin/world/entities-near", in -> {
      Location at = McValues.location(in.get(0));
      World world = at == null ? null : at.getWorld();
      // Without a world the node gives an empty list and a count of 0.
      if (world == null) return new Pins(new ArrayList<>(), 0.0);
      // The radius defaults to 8 and is clamped to 0..64, so 100 becomes 64 and -5 becomes 0. It
      // is passed as the half-size of the search box on every axis.
      double radius = Math.max(0.0, Math.min(Values.asDouble(in.get(1), 8.0), 64.0));
      EntityType type = entityType(in.get(2));
      List<Object> found = new ArrayList<>();
      for (Entity entity : world.getNearbyEntities(at, radius, radius, radius)) {
        // An empty or unknown type gives null, and null turns off the filter.
        if (type != null && entity.getType() != type) continue;
        found.add(entity);
      }
      return new Pins(found, (double) found.size());
    });
  }

  /**
   * The command template's values, whatever the pin carries: a player
   * reads as their name, an entity as its id, and a list as every one of
   * its items. Null and an empty string give no values.
   */
  private static List<String> values(Object raw) {
    List<String> words = new ArrayList<>();
    if (raw == null) return words;
    // A list gives one word per item, and its nulls pass through word as well.
    if (raw instanceof List<?> items) {
      for (Object item : items) words.add(word(item));
    } else if (!(raw instanceof String s && s.isEmpty())) {
      words.add(word(raw));
    }
    return words;
  }

  /** One value as a single field: a player's name, an entity's UUID, else its text. */
  private static String word(Object value) {
    // Player is checked before Entity because every player is also an entity and should read as
    // its name.
    if (value instanceof Player player) return player.getName();
    if (value instanceof Entity entity) return entity.getUniqueId().toString();
    return Values.asString(value);
  }

  /** An entity type from whatever the pin carries, or null if unknown. */
  private static EntityType entityType(Object value) {
    if (value instanceof EntityType type) return type;
    String name = McValues.key(value);
    if (name.isEmpty()) return null;
    // "minecraft:zombie" becomes "zombie" and then ZOMBIE; "cave spider" becomes CAVE_SPIDER.
    int colon = name.indexOf(':');
    String bare = colon < 0 ? name : name.substring(colon + 1);
    try {
      // valueOf throws on an unknown name, and that exception is turned into null.
      return EntityType.valueOf(bare.toUpperCase(Locale.ROOT).replace(' ', '_'));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /* atmosphere */

  private static void atmosphere(NodeRegistry registry) {

    // A sound by key, played to everyone near the location.
    registry.flow("mcjavapaperplugin/world/play-sound", ctx -> {
      Location at = NodeSupport.where(ctx, 0);
      if (at == null) return;
      String sound = McValues.key(ctx.input(1));
      if (sound.isEmpty()) {
        ctx.log("WARN", "no sound named on input 1, stopping here");
        return;
      }
      // Both default to 1: volume is kept within 0..10 and pitch within 0.5..2.
      float volume = clamp(Values.asFloat(ctx.input(2), 1f), 0f, 10f);
      float pitch = clamp(Values.asFloat(ctx.input(3), 1f), 0.5f, 2f);
      if (!NodeSupport.allowed(ctx, "world.effects")) {
        ctx.emit();
        return;
      }
      World world = at.getWorld();
      if (world != null) {
        // The sound is played by its string key in the MASTER category, so any key the clients
        // know will work.
        NodeSupport.runAt(ctx, at, () -> world.playSound(at, sound, SoundCategory.MASTER, volume, pitch));
      }
      ctx.emit();
    });

    // A particle by name, with or without its namespace ("minecraft:flame").
    registry.flow("mcjavapaperplugin/world/particle", ctx -> {
      Location at = NodeSupport.where(ctx, 0);
      if (at == null) return;
      Particle particle = particle(ctx.input(1));
      if (particle == null) {
        ctx.log("WARN", "there is no particle called \"" + Values.asString(ctx.input(1)) + "\", stopping here");
        return;
      }
      // The count is kept within 1..512. The spread is kept within 0..16 and used as the offset on
      // all three axes.
      int count = Math.max(1, Math.min(Values.asInt(ctx.input(2), 1), 512));
      double spread = Math.max(0.0, Math.min(Values.asDouble(ctx.input(3)), 16.0));
      if (!NodeSupport.allowed(ctx, "world.effects")) {
        ctx.emit();
        return;
      }
      World world = at.getWorld();
      if (world != null) {
        NodeSupport.runAt(ctx, at, () -> world.spawnParticle(particle, at, count, spread, spread, spread));
      }
      ctx.emit();
    });

    // A game day is 24000 ticks: gives the time of day and the day count.
    registry.pure("mcjavapaperplugin/world/get-time", in -> {
      // When the pin names no world, the first loaded world is used; with no worlds at all both
      // outputs are null.
      World world = McValues.world(in.get(0));
      if (world == null) {
        world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
      }
      if (world == null) return new Pins(null, null);
      // getTime gives the time of day. The full time divided by 24000 gives the day count, so a
      // full time of 50000 is day 2.
      return new Pins((double) world.getTime(), (double) (world.getFullTime() / 24000L));
    });

    registry.flow("mcjavapaperplugin/world/set-time", ctx -> {
      World world = NodeSupport.world(ctx, 0);
      if (world == null) {
        ctx.log("WARN", "this server has no worlds, stopping here");
        return;
      }
      if (!NodeSupport.allowed(ctx, "world.modify")) {
        ctx.emit();
        return;
      }
      // floorMod wraps every value into 0..23999, negative ones included: -1000 becomes 23000 and
      // 30000 becomes 6000.
      long ticks = Math.floorMod(Values.asLong(ctx.input(1)), 24000L);
      NodeSupport.runGlobal(ctx, () -> world.setTime(ticks));
      ctx.emit();
    });

    registry.flow("mcjavapaperplugin/world/set-weather", ctx -> {
      World world = NodeSupport.world(ctx, 0);
      if (world == null) {
        ctx.log("WARN", "this server has no worlds, stopping here");
        return;
      }
      String weather = Values.asString(ctx.input(1)).trim().toLowerCase(Locale.ROOT);
      // Thunder also sets storm to true, because thundering needs rain; "clear" turns both off.
      final boolean rain = weather.equals("rain") || weather.equals("thunder");
      if (!rain && !weather.equals("clear")) {
        ctx.log("WARN", "\"" + weather + "\" is not clear, rain or thunder, stopping here");
        return;
      }
      if (!NodeSupport.allowed(ctx, "world.modify")) {
        ctx.emit();
        return;
      }
      final boolean thunder = weather.equals("thunder");
      // Negative durations are raised to 0, which skips the duration calls below.
      int duration = Math.max(0, Values.asInt(ctx.input(2), 0));
      NodeSupport.runGlobal(ctx, () -> {
        world.setStorm(rain);
        world.setThundering(thunder);
        if (duration > 0) {
          // Durations are in ticks; zero leaves the current lengths alone.
          world.setWeatherDuration(duration);
          world.setThunderDuration(duration);
        }
      });
      ctx.emit();
    });
  }

  /**
   * Uses the same parsing as entityType: the namespace is dropped, spaces become underscores, and
   * an unknown name gives null.
   */
  private static Particle particle(Object value) {
    if (value instanceof Particle particle) return particle;
    String key = McValues.key(value);
    if (key.isEmpty()) return null;
    int colon = key.indexOf(':');
    String bare = colon < 0 ? key : key.substring(colon + 1);
    try {
      return Particle.valueOf(bare.toUpperCase(Locale.ROOT).replace(' ', '_'));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * The minimum is applied last, so it would win if the bounds ever crossed; every call here
   * passes min below max.
   */
  private static float clamp(float value, float min, float max) {
    return Math.max(min, Math.min(max, value));
  }
}

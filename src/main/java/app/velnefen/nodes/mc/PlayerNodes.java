/*
 * Registers the player node catalogue into a NodeRegistry. Pure nodes read a player and return
 * fixed defaults when input 0 is not one, and flow nodes act on a player and then emit. Most flow
 * nodes share one order: resolve the player (stop silently, without emitting, if absent), check a
 * permission group such as "player.state" or "player.inventory" (emit without acting when it is
 * refused), then hand the change to NodeSupport.runFor and emit. Private helpers turn raw inputs
 * into potion effects, tick durations and clamped floats, and remove items slot by slot.
 */
package app.velnefen.nodes.mc;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.value.Values;
import app.velnefen.nodes.flow.FlowNodes;
import app.velnefen.platform.McValues;
import app.velnefen.platform.PlatformServices;
import app.velnefen.platform.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The {@code Player/} catalogue: reading a player, saying things to them
 * (chat, title, action bar, sound), and the things that change the live
 * server such as teleporting, giving items, set game mode and permission
 * checks.
 *
 * <p>None of them fail when the player has left: such a node just stops
 * and does nothing.</p>
 */
final class PlayerNodes {

    /**
     * Holds only static registration code, so it is never instantiated.
     */
    private PlayerNodes() {}

    /**
     * Each group registers its own node ids, and several take the PlatformServices they need to
     * resolve items.
     */
    static void register(NodeRegistry registry, PlatformServices services) {
        messages(registry);
        movement(registry);
        state(registry, services);
        vitals(registry);
        inventory(registry, services);
        directory(registry);
    }

    // ---------------------------------------------------------------- vitals

    /**
     * The life bar, the hunger bar, potion effects and kicking a player.
     */
    private static void vitals(NodeRegistry registry) {
        registry.flow("mcjavapaperplugin/player/set-health", ctx -> {
            Player player = NodeSupport.player(ctx, 0);
            if (player == null) return;
            if (!NodeSupport.allowed(ctx, "player.state")) {
                ctx.emit();
                return;
            }
            double wanted = Values.asDouble(ctx.input(1));
            // The maximum is read inside the runFor action, so the clamp uses the attribute value
            // current when the change is applied; with no MAX_HEALTH attribute the ceiling is 20,
            // so 25 becomes 20 and -3 becomes 0.
            NodeSupport.runFor(ctx, player, () -> {
                AttributeInstance max = player.getAttribute(Attribute.MAX_HEALTH);
                double ceiling = max == null ? 20.0 : max.getValue();
                // 0 is not a value to apologise for: it is a death
                player.setHealth(Math.max(0.0, Math.min(wanted, ceiling)));
            });
            ctx.emit();
        });

        // Outputs food level and saturation as doubles, or 0 and 0 when input 0 is not a player.
        registry.pure("mcjavapaperplugin/player/food", inputs -> {
            Player player = McValues.player(inputs.get(0));
            if (player == null) return new Pins(0.0, 0.0);
            return new Pins((double) player.getFoodLevel(), (double) player.getSaturation());
        });

        registry.flow("mcjavapaperplugin/player/set-food", ctx -> {
            Player player = NodeSupport.player(ctx, 0);
            if (player == null) return;
            if (!NodeSupport.allowed(ctx, "player.state")) {
                ctx.emit();
                return;
            }
            // Falls back to 20 for a missing or unreadable value, then clamps to the 0 to 20
            // range, so 35 becomes 20 and -4 becomes 0.
            int food = Math.max(0, Math.min(Values.asInt(ctx.input(1), 20), 20));
            NodeSupport.runFor(ctx, player, () -> player.setFoodLevel(food));
            ctx.emit();
        });

        registry.flow("mcjavapaperplugin/player/add-effect", ctx -> {
            Player player = NodeSupport.player(ctx, 0);
            if (player == null) return;
            // The effect is resolved before the permission check, so an unknown name logs a
            // warning and stops the chain without emitting, whether or not permission would be
            // granted.
            PotionEffectType type = effect(ctx.input(1));
            if (type == null) {
                ctx.log("WARN", "there is no effect called \""
                        + Values.asString(ctx.input(1)) + "\", stopping here");
                return;
            }
            if (!NodeSupport.allowed(ctx, "player.state")) {
                ctx.emit();
                return;
            }
            // The duration is at least one tick and defaults to 200.
            int duration = Math.max(1, Values.asInt(ctx.input(2), 200));
            // shown one-based to the graph, stored zero-based
            int amplifier = Math.max(0, Values.asInt(ctx.input(3), 1) - 1);
            NodeSupport.runFor(ctx, player, () ->
                    player.addPotionEffect(new PotionEffect(type, duration, amplifier)));
            ctx.emit();
        });

        registry.flow("mcjavapaperplugin/player/remove-effect", ctx -> {
            Player player = NodeSupport.player(ctx, 0);
            if (player == null) return;
            PotionEffectType type = effect(ctx.input(1));
            if (type == null) {
                ctx.log("WARN", "there is no effect called \""
                        + Values.asString(ctx.input(1)) + "\", stopping here");
                return;
            }
            if (!NodeSupport.allowed(ctx, "player.state")) {
                ctx.emit();
                return;
            }
            NodeSupport.runFor(ctx, player, () -> player.removePotionEffect(type));
            ctx.emit();
        });

        registry.flow("mcjavapaperplugin/player/kick", ctx -> {
            Player player = NodeSupport.player(ctx, 0);
            if (player == null) return;
            if (!NodeSupport.allowed(ctx, "player.state")) {
                ctx.emit();
                return;
            }
            // A blank reason is replaced by the fixed text "Disconnected"; anything else goes
            // through Text.of.
            Component reason = Values.isBlank(ctx.input(1))
                    ? Component.text("Disconnected")
                    : Text.of(ctx.input(1));
            NodeSupport.runFor(ctx, player, () -> player.kick(reason));
            ctx.emit();
        });
    }

    // ------------------------------------------------------------- inventory

    /**
     * Finding an item in somebody's inventory, counting it, taking it away
     * and writing single slots.
     */
    private static void inventory(NodeRegistry registry, PlatformServices services) {
        registry.flow("mcjavapaperplugin/player/take-item", ctx -> {
            Player player = NodeSupport.player(ctx, 0);
            // When the player is missing or NodeSupport.moved reports true, the node returns
            // without publishing or emitting.
            if (player == null || NodeSupport.moved(ctx, player)) return;
            if (!NodeSupport.allowed(ctx, "player.inventory")) {
                // A refused permission still publishes a count of 0 so the output pin has a value
                // before the chain continues.
                ctx.publish(new Pins(0.0));
                ctx.emit();
                return;
            }
            ItemStack wanted = NodeSupport.item(ctx, 1, -1, NodeSupport.items(ctx, services));
            int amount = Math.max(1, Values.asInt(ctx.input(2), 1));
            // The removal runs directly here rather than through NodeSupport.runFor, and the
            // published count is whatever remove reports, which may be less than asked.
            int taken = remove(player, wanted, amount);
            ctx.publish(new Pins((double) taken));
            ctx.emit();
        });

        // Sums the amounts of every stack whose material matches, ignoring names or other item
        // data; stacks of 64 and 10 give 74, and a missing player or item gives 0.
        registry.pure("mcjavapaperplugin/player/count-item", inputs -> {
            Player player = McValues.player(inputs.get(0));
            ItemStack wanted = NodeSupport.stack(inputs, 1, services);
            if (player == null || wanted == null) return new Pins(0.0);
            int total = 0;
            for (ItemStack held : player.getInventory().getContents()) {
                if (held != null && held.getType() == wanted.getType()) {
                    total += held.getAmount();
                }
            }
            return new Pins((double) total);
        });

        registry.flow("mcjavapaperplugin/player/clear-inventory", ctx -> {
            Player player = NodeSupport.player(ctx, 0);
            if (player == null) return;
            if (!NodeSupport.allowed(ctx, "player.inventory")) {
                ctx.emit();
                return;
            }
            NodeSupport.runFor(ctx, player, () -> player.getInventory().clear());
            ctx.emit();
        });

        registry.pure("mcjavapaperplugin/player/held-item", inputs -> {
            Player player = McValues.player(inputs.get(0));
            // Outputs the main-hand item as returned by the inventory, or null when there is no
            // player.
            return new Pins(player == null ? null : player.getInventory().getItemInMainHand());
        });

        registry.pure("mcjavapaperplugin/player/inventory-items", inputs -> {
            Player player = McValues.player(inputs.get(0));
            if (player == null) return new Pins(new ArrayList<>(), 0.0);
            // empty slots come back as air so the list lines up with slot numbers
            ItemStack[] contents = player.getInventory().getContents();
            List<Object> items = new ArrayList<>(contents.length);
            for (ItemStack held : contents) {
                // Each item is cloned, so the list is a copy of the inventory at this moment.
                items.add(held == null ? new ItemStack(Material.AIR) : held.clone());
            }
            // The count is the number of slots, air included, not the number of occupied slots.
            return new Pins(items, (double) items.size());
        });

        registry.flow("mcjavapaperplugin/player/set-slot", ctx -> {
            Player player = NodeSupport.player(ctx, 0);
            if (player == null || NodeSupport.moved(ctx, player)) return;
            if (!NodeSupport.allowed(ctx, "player.inventory")) {
                ctx.publish(new Pins(new Object[] { null }));
                ctx.emit();
                return;
            }
            PlayerInventory inventory = player.getInventory();
            // A missing slot falls back to -1, which means the selected hotbar slot.
            int slot = Values.asInt(ctx.input(1), -1);
            // Valid slots run from -1 to size - 1; with a size of 41, slot 41 or -2 only logs a
            // warning and publishes null.
            if (slot < -1 || slot >= inventory.getSize()) {
                // out of range: say so and write nothing
                ctx.log("WARN", "slot " + slot + " is not one this player has ("
                        + "0 to " + (inventory.getSize() - 1) + ", or -1 for the hand), "
                        + "nothing was written");
                ctx.publish(new Pins(new Object[] { null }));
                ctx.emit();
                return;
            }
            int at = slot < 0 ? inventory.getHeldItemSlot() : slot;
            ItemStack replaced = inventory.getItem(at);
            ItemStack wanted = McValues.item(ctx.input(2));
            // The incoming item is cloned before it is stored, and a null item empties the slot.
            inventory.setItem(at, wanted == null ? null : wanted.clone());
            // The previous contents are published, with air standing in for an empty slot.
            ctx.publish(new Pins(replaced == null ? new ItemStack(Material.AIR) : replaced));
            ctx.emit();
        });
    }

    // ------------------------------------------------------------- directory

    /**
     * Looking somebody up without being handed them: who is on, and who a
     * name belongs to.
     */
    private static void directory(NodeRegistry registry) {
        registry.pure("mcjavapaperplugin/player/online", inputs -> {
            // Outputs a list of the players online when the node is evaluated, plus its size.
            List<Object> everyone = new ArrayList<>(Bukkit.getOnlinePlayers());
            return new Pins(everyone, (double) everyone.size());
        });

        registry.pure("mcjavapaperplugin/player/find", inputs -> {
            // The name is trimmed first, and a blank name skips both lookups and reports not
            // found.
            String name = Values.asString(inputs.get(0)).trim();
            Player found = name.isEmpty() ? null : Bukkit.getPlayerExact(name);
            if (found == null && !name.isEmpty()) {
                // no exact match: fall back to ignoring the letters' case
                for (Player online : Bukkit.getOnlinePlayers()) {
                    // The first online player whose name matches in any letter case wins.
                    if (online.getName().equalsIgnoreCase(name)) {
                        found = online;
                        break;
                    }
                }
            }
            // Outputs the player, or null, and whether one was found.
            return new Pins(found, found != null);
        });
    }

    /** An effect from its registry name, {@code minecraft:night_vision} included. */
    private static PotionEffectType effect(Object raw) {
        // Works from McValues.key and returns null for an empty key.
        String name = McValues.key(raw);
        if (name.isEmpty()) return null;
        // A bare name gets the "minecraft:" namespace, so "night_vision" is looked up as
        // "minecraft:night_vision"; a name that already has a colon is kept as given, and a key
        // that fails to parse gives null.
        NamespacedKey key = NamespacedKey.fromString(
                name.contains(":") ? name : "minecraft:" + name);
        return key == null ? null : Registry.MOB_EFFECT.get(key);
    }

    /** Removes up to {@code amount} of {@code wanted} and reports what it got. */
    private static int remove(Player player, ItemStack wanted, int amount) {
        // Returns 0 when no item could be resolved, and matching is by material alone.
        if (wanted == null) return 0;
        ItemStack[] contents = player.getInventory().getContents();
        int left = amount;
        // Walks slots in order and stops once the amount is met, so earlier slots are emptied
        // first.
        for (int slot = 0; slot < contents.length && left > 0; slot++) {
            ItemStack held = contents[slot];
            if (held == null || held.getType() != wanted.getType()) continue;
            int take = Math.min(held.getAmount(), left);
            left -= take;
            // A stack that is used up entirely is cleared from the slot, while a partly used one
            // keeps the rest; asking for 10 with stacks of 4 and 64 clears the 4 and leaves 58.
            if (take >= held.getAmount()) {
                player.getInventory().setItem(slot, null);
            } else {
                held.setAmount(held.getAmount() - take);
            }
        }
        // Returns what was actually removed, so asking for 10 when only 7 are held returns 7.
        return amount - left;
    }

    // -------------------------------------------------------------- messages

    private static void messages(NodeRegistry registry) {
        registry.flow("mcjavapaperplugin/player/send-message", ctx -> {
            Player player = NodeSupport.player(ctx, 0);
            if (player == null) return;
            Component message = Text.of(ctx.input(1));
            NodeSupport.runFor(ctx, player, () -> player.sendMessage(message));
            ctx.emit();
        });

        registry.flow("mcjavapaperplugin/player/send-title", ctx -> {
            Player player = NodeSupport.player(ctx, 0);
            if (player == null) return;
            Component title = Text.of(ctx.input(1));
            Component subtitle = Text.of(ctx.input(2));
            // Fade-in, stay and fade-out default to 10, 70 and 20 ticks when their inputs are
            // blank.
            Title.Times times = Title.Times.times(
                    ticks(ctx.input(3), 10),
                    ticks(ctx.input(4), 70),
                    ticks(ctx.input(5), 20));
            Title screen = Title.title(title, subtitle, times);
            NodeSupport.runFor(ctx, player, () -> player.showTitle(screen));
            ctx.emit();
        });

        registry.flow("mcjavapaperplugin/player/send-actionbar", ctx -> {
            Player player = NodeSupport.player(ctx, 0);
            if (player == null) return;
            Component text = Text.of(ctx.input(1));
            NodeSupport.runFor(ctx, player, () -> player.sendActionBar(text));
            ctx.emit();
        });

        registry.flow("mcjavapaperplugin/player/play-sound", ctx -> {
            Player player = NodeSupport.player(ctx, 0);
            if (player == null) return;
            String sound = McValues.key(ctx.input(1));
            if (sound.isEmpty()) {
                ctx.log("WARN", "no sound named on input 1, stopping here");
                return;
            }
            // played to this player only, at their own location
            float volume = clamp(Values.asFloat(ctx.input(2), 1f), 0f, 100f);
            // Pitch is kept between 0.5 and 2 and defaults to 1, so 3 becomes 2.
            float pitch = clamp(Values.asFloat(ctx.input(3), 1f), 0.5f, 2f);
            NodeSupport.runFor(ctx, player, () ->
                    player.playSound(player.getLocation(), sound,
                            org.bukkit.SoundCategory.MASTER, volume, pitch));
            ctx.emit();
        });
    }

    /** Ticks, the unit every timing in a title is written in. */
    private static java.time.Duration ticks(Object value, long fallback) {
        // A blank value takes the fallback, and a negative one becomes 0 ticks.
        long ticks = Values.isBlank(value) ? fallback : Math.max(0, Values.asLong(value, fallback));
        // The tick count is multiplied by FlowNodes.MILLIS_PER_TICK to get a Duration.
        return java.time.Duration.ofMillis(ticks * FlowNodes.MILLIS_PER_TICK);
    }

    /**
     * Clamps value into the range from min to max.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    // -------------------------------------------------------------- movement

    private static void movement(NodeRegistry registry) {
        registry.flow("mcjavapaperplugin/player/teleport", ctx -> {
            Player player = NodeSupport.player(ctx, 0);
            if (player == null) return;
            if (!NodeSupport.allowed(ctx, "player.state")) {
                ctx.emit();
                return;
            }
            // input 1 is either a whole Location or the x coordinate
            Location given = McValues.location(ctx.input(1));
            // Input 4 chooses the world and is used only when input 1 is not a Location.
            World world = McValues.world(ctx.input(4));
            double x = Values.asDouble(ctx.input(1));
            double y = Values.asDouble(ctx.input(2));
            double z = Values.asDouble(ctx.input(3));
            NodeSupport.runFor(ctx, player, () -> {
                Location from = player.getLocation();
                // A given Location is cloned and used as it stands, ignoring inputs 2 to 4, while
                // coordinates keep the player's current yaw and pitch and fall back to their
                // current world.
                Location target = given != null ? given.clone()
                        : new Location(world != null ? world : from.getWorld(),
                                x, y, z, from.getYaw(), from.getPitch());
                // The node emits without waiting for this asynchronous teleport to finish.
                player.teleportAsync(target);
            });
            ctx.emit();
        });
    }

    private static void state(NodeRegistry registry, PlatformServices services) {
        registry.flow("mcjavapaperplugin/player/give-item", ctx -> {
            Player player = NodeSupport.player(ctx, 0);
            if (player == null) return;
            if (!NodeSupport.allowed(ctx, "player.inventory")) {
                ctx.emit();
                return;
            }
            // Inputs 1 and 2 are resolved into one stack through NodeSupport.item using the item
            // source from the platform services.
            ItemStack stack = NodeSupport.item(ctx, 1, 2, NodeSupport.items(ctx, services));
            NodeSupport.runFor(ctx, player, () -> {
                // addItem returns the parts that would not fit, keyed by their index in the
                // arguments.
                Map<Integer, ItemStack> leftover =
                        player.getInventory().addItem(stack);
                // whatever would not fit lands where they stand rather than
                // vanishing without a word
                leftover.values().forEach(rest ->
                        player.getWorld().dropItemNaturally(player.getLocation(), rest));
            });
            ctx.emit();
        });

        registry.flow("mcjavapaperplugin/player/set-gamemode", ctx -> {
            Player player = NodeSupport.player(ctx, 0);
            if (player == null) return;
            if (!NodeSupport.allowed(ctx, "player.state")) {
                ctx.emit();
                return;
            }
            // A null fallback means an unrecognised value yields null, which logs a warning and
            // stops without emitting.
            GameMode mode = McValues.gameMode(ctx.input(1), null);
            if (mode == null) {
                ctx.log("WARN", "input 1 is not a game mode ("
                        + Values.describe(ctx.input(1)) + "), stopping here");
                return;
            }
            NodeSupport.runFor(ctx, player, () -> player.setGameMode(mode));
            ctx.emit();
        });

        registry.pure("mcjavapaperplugin/player/name", inputs -> {
            Player player = McValues.player(inputs.get(0));
            // Outputs name, UUID text and legacy-formatted display name, or three empty strings
            // when there is no player.
            if (player == null) return new Pins("", "", "");
            // the name shown in the tab list and over the head
            return new Pins(player.getName(), player.getUniqueId().toString(),
                    Text.legacy(player.displayName()));
        });

        registry.pure("mcjavapaperplugin/player/health", inputs -> {
            Player player = McValues.player(inputs.get(0));
            if (player == null) return new Pins(0.0, 0.0);
            // Outputs current health and the MAX_HEALTH value, with 20 as the ceiling when the
            // attribute is absent, matching set-health.
            AttributeInstance max = player.getAttribute(Attribute.MAX_HEALTH);
            double ceiling = max == null ? 20.0 : max.getValue();
            return new Pins(player.getHealth(), ceiling);
        });

        registry.pure("mcjavapaperplugin/player/location", inputs -> {
            Player player = McValues.player(inputs.get(0));
            // Outputs x, y, z, world name and the Location itself; without a player these are
            // zeros, an empty name and null.
            if (player == null) return new Pins(0.0, 0.0, 0.0, "", null);
            Location where = player.getLocation();
            return new Pins(where.getX(), where.getY(), where.getZ(),
                    where.getWorld() == null ? "" : where.getWorld().getName(),
                    where);
        });

        registry.pure("mcjavapaperplugin/player/has-permission", inputs -> {
            Player player = McValues.player(inputs.get(0));
            String permission = Values.asString(inputs.get(1)).trim();
            // A missing player or a blank permission string gives false without asking the server.
            boolean held = player != null && !permission.isEmpty() && player.hasPermission(permission);
            return new Pins(held);
        });

        registry.pure("mcjavapaperplugin/player/is-op", inputs -> {
            Player player = McValues.player(inputs.get(0));
            // False when input 0 is not a player.
            return new Pins(player != null && player.isOp());
        });

        registry.pure("mcjavapaperplugin/player/gamemode", inputs -> {
            Player player = McValues.player(inputs.get(0));
            // Outputs the lower-case mode name and its number, or an empty string and -1 when
            // there is no player.
            if (player == null) return new Pins("", -1.0);
            GameMode mode = player.getGameMode();
            return new Pins(mode.name().toLowerCase(Locale.ROOT), (double) number(mode));
        });
    }

    /**
     * Maps each GameMode constant to a fixed number, from 0 for survival to 3 for spectator, for
     * the gamemode node's second output.
     */
    private static int number(GameMode mode) {
        return switch (mode) {
            case SURVIVAL -> 0;
            case CREATIVE -> 1;
            case ADVENTURE -> 2;
            case SPECTATOR -> 3;
        };
    }
}

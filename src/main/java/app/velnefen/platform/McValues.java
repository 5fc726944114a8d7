package app.velnefen.platform;

import app.velnefen.core.value.Values;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit-coupled normalization for values that are, or name, Bukkit objects. Each resolver returns
 * {@code null} (or the given default) for anything it cannot make out of the value.
 */
public final class McValues {

    private McValues() {
    }

    /**
     * Resolves a value to an online {@code Player}: the player itself, a uuid, an offline player, or a name
     * or uuid in text. Players who are not online resolve to {@code null}.
     */
    public static Player player(Object value) {
        // An offline Player object resolves to null, not to the stale object.
        if (value instanceof Player player) {
            return player.isOnline() ? player : null;
        }
        if (value instanceof UUID uuid) {
            return Bukkit.getPlayer(uuid);
        }
        if (value instanceof OfflinePlayer offline) {
            return offline.getPlayer();
        }
        // Anything else is read as text: a uuid first, else an exact player name.
        String text = Values.asString(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        // Only a 36-character string can parse as a uuid here; any other text is treated as a
        // name.
        UUID id = uuid(text);
        if (id != null) {
            return Bukkit.getPlayer(id);
        }
        return Bukkit.getPlayerExact(text);
    }

    /** Resolves a value to a live entity: an online player, a valid entity, a uuid, or else a player by name. */
    public static Entity entity(Object value) {
        // Players come first, since a player is also an entity and must be online rather than
        // merely valid.
        if (value instanceof Player player) {
            return player.isOnline() ? player : null;
        }
        if (value instanceof Entity entity) {
            return entity.isValid() ? entity : null;
        }
        if (value instanceof UUID uuid) {
            return alive(Bukkit.getEntity(uuid));
        }
        // Text that is no uuid, or a uuid of no live entity, falls back to a player lookup on the
        // original value.
        String text = Values.asString(value).trim();
        UUID id = uuid(text);
        if (id != null) {
            Entity found = alive(Bukkit.getEntity(id));
            if (found != null) {
                return found;
            }
        }
        return player(value);
    }

    private static Entity alive(Entity entity) {
        return entity != null && entity.isValid() ? entity : null;
    }

    /** Resolves a location: a location itself, or an entity's location. */
    public static Location location(Object value) {
        if (value instanceof Location location) {
            return location;
        }
        // A location from an entity is taken as the entity stands at the time of the call.
        if (value instanceof Entity entity) {
            return entity.getLocation();
        }
        return null;
    }

    /** Resolves a world: the world itself, the world a location or entity is in, or by uuid or name. */
    public static World world(Object value) {
        if (value instanceof World world) {
            return world;
        }
        if (value instanceof Location location) {
            return location.getWorld();
        }
        if (value instanceof Entity entity) {
            return entity.getWorld();
        }
        String text = Values.asString(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        // A uuid that matches no world is still tried as a world name.
        UUID id = uuid(text);
        if (id != null) {
            World byId = Bukkit.getWorld(id);
            if (byId != null) {
                return byId;
            }
        }
        return Bukkit.getWorld(text);
    }

    /**
     * Resolves a material: the material itself, a stack's type, or a name (spaces read as underscores).
     * Falls back to {@code def} when nothing matches.
     */
    public static Material material(Object value, Material def) {
        if (value instanceof Material material) {
            return material;
        }
        if (value instanceof ItemStack stack) {
            return stack.getType();
        }
        String text = Values.asString(value).trim();
        if (text.isEmpty()) {
            return def;
        }
        // Spaces become underscores, so "stone bricks" matches STONE_BRICKS.
        Material matched = Material.matchMaterial(text.replace(' ', '_'));
        return matched == null ? def : matched;
    }

    /** The stack itself when the value is one; anything else carries nothing. */
    public static ItemStack item(Object value) {
        return value instanceof ItemStack stack ? stack : null;
    }

    /** Resolves a game mode from a mode, its name, or its numeric id; {@code def} otherwise. */
    public static GameMode gameMode(Object value, GameMode def) {
        if (value instanceof GameMode mode) {
            return mode;
        }
        String text = Values.asString(value).trim();
        if (text.isEmpty()) {
            return def;
        }
        // Numeric ids 0 to 3 map to the four modes; any other number, such as 7, falls back to
        // def.
        if (Values.isNumber(text)) {
            return switch (Values.asInt(text, -1)) {
                case 0 -> GameMode.SURVIVAL;
                case 1 -> GameMode.CREATIVE;
                case 2 -> GameMode.ADVENTURE;
                case 3 -> GameMode.SPECTATOR;
                default -> def;
            };
        }
        // Names match case-insensitively, so "creative" reads as CREATIVE.
        try {
            return GameMode.valueOf(text.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return def;
        }
    }

    /** Normalizes a loosely-typed key: trimmed, lowercase, spaces as underscores. */
    public static String key(Object value) {
        // Example: " Gold Ingot " becomes "gold_ingot".
        return Values.asString(value).trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /** Parses a 36-character uuid, or returns null. */
    public static UUID uuid(String text) {
        // The length test turns away short forms before parsing, so only the full hyphenated
        // 36-character form is accepted.
        if (text == null || text.length() != 36) {
            return null;
        }
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException notAUuid) {
            return null;
        }
    }
}

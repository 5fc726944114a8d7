package app.velnefen.platform;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Scoped key/value storage for the {@code state.*} graph nodes.
 */
public interface StateService {

    /** Reads a stored value. */
    Object get(String plugin, Owner owner, String key);

    /** Stores a value. */
    boolean set(String plugin, Owner owner, String key, Object value);

    /** Adds (or subtracts) a number and returns the new sum. */
    double add(String plugin, Owner owner, String key, double amount);

    /** True when the key resolves for this owner. */
    boolean has(String plugin, Owner owner, String key);

    /**
     * The top players holding a key.
     *
     * @param limit at most this many rows
     */
    List<Entry> top(String plugin, String key, int limit);

    /** Remember the name of a player. */
    void remember(String plugin, UUID player, String name);

    /** Delete every value stored against {@code owner}; returns how many went. */
    int forget(Owner owner);

    boolean tracksVanishing();

    /** Force a persistence flush. */
    void flush();

    /** One row of a leaderboard. */
    record Entry(UUID player, String name, double value) {}

    /** Who a key belongs to. */
    record Owner(Kind kind, String id) {

        /**
         * Order is significant only to the enum; storageKey() and toString() use the name,
         * lower-cased.
         */
        public enum Kind { SERVER, PLAYER, ENTITY, BLOCK, WORLD, GROUP }

        /** The one server-wide owner. */
        public static final Owner SERVER = new Owner(Kind.SERVER, "");

        public static Owner player(UUID id) { return new Owner(Kind.PLAYER, id.toString()); }

        public static Owner entity(UUID id) { return new Owner(Kind.ENTITY, id.toString()); }

        /**
         * Id is "world,x,y,z" with the world name as given; only world() lower-cases its name.
         */
        public static Owner block(String world, int x, int y, int z) {
            return new Owner(Kind.BLOCK, world + "," + x + "," + y + "," + z);
        }

        /**
         * Lower-cased with the root locale so the same world maps to one key in any server locale.
         */
        public static Owner world(String name) {
            return new Owner(Kind.WORLD, name.toLowerCase(Locale.ROOT));
        }

        /**
         * Trimmed and lower-cased, so " Red " and "red" name the same group.
         */
        public static Owner group(String name) {
            return new Owner(Kind.GROUP, name.trim().toLowerCase(Locale.ROOT));
        }

        /**
         * The id as a UUID for player and entity owners; null for every other kind and for an
         * id that does not parse.
         */
        public UUID uuid() {
            // Other kinds never parse, even when their id happens to look like a UUID.
            if (kind != Kind.PLAYER && kind != Kind.ENTITY) return null;
            try {
                return UUID.fromString(id);
            } catch (IllegalArgumentException notAnId) {
                return null;
            }
        }

        /** Entity and block owners. */
        public boolean vanishing() {
            // Entity and block owners are the only vanishing kinds; player, world, group and
            // server are not.
            return kind == Kind.ENTITY || kind == Kind.BLOCK;
        }

        /** Storage-key form: lower-case kind, a colon, then the id. */
        public String storageKey() {
            // Example: a player owner becomes "player:" followed by the UUID text.
            return kind.name().toLowerCase(Locale.ROOT) + ":" + id;
        }

        @Override
        public String toString() {
            return kind == Kind.SERVER ? "the server" : storageKey();
        }
    }
}

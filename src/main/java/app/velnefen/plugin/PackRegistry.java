/*
 * Holds one loaded set of packs as a read-only snapshot: the packs by slug, the command, GUI and
 * item entities by name, the entity lists per trigger type, and the load warnings. The constructor
 * copies every map and trigger list it is given and wraps each copy as unmodifiable, so later
 * changes to the caller's collections leave a registry untouched, though the LoadedPack and
 * LoadedEntity objects themselves are shared. The name lookups return null for a null or unknown
 * name, while listeners() returns an empty list instead. entities(), failures() and
 * deniedCapabilities() rebuild their results from the packs on every call.
 */
package app.velnefen.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PackRegistry {

    /**
     * Trigger type keys for the by-trigger index; listeners() looks them up exactly as written,
     * with no lowercasing.
     */
    public static final String ON_PLAYER_JOIN = "mcjavapaperplugin/on/player-join";
    public static final String ON_PLAYER_QUIT = "mcjavapaperplugin/on/player-quit";

    public static final String ON_GUI_CLICK = "mcjavapaperplugin/on/gui-click";
    public static final String ON_GUI_LIST = "mcjavapaperplugin/on/gui-list";
    public static final String ON_GUI_SHOW = "mcjavapaperplugin/on/gui-show";
    public static final String ON_GUI_CLOSE = "mcjavapaperplugin/on/gui-close";
    public static final String ON_INVENTORY_CLICK = "mcjavapaperplugin/on/inventory-click";

    public static final String ON_TICK = "mcjavapaperplugin/on/tick";

    public static final String ON_BLOCK_BREAK = "mcjavapaperplugin/on/block-break";
    public static final String ON_BLOCK_PLACE = "mcjavapaperplugin/on/block-place";
    public static final String ON_INTERACT = "mcjavapaperplugin/on/interact";
    public static final String ON_CHAT = "mcjavapaperplugin/on/chat";
    public static final String ON_DAMAGE = "mcjavapaperplugin/on/damage";
    public static final String ON_ITEM_USE = "mcjavapaperplugin/on/item-use";

    public static final String ON_ITEM_RIGHT_CLICK = "mcjavapaperplugin/on-item/right-click";
    public static final String ON_ITEM_LEFT_CLICK = "mcjavapaperplugin/on-item/left-click";
    public static final String ON_ITEM_USE_ENTITY = "mcjavapaperplugin/on-item/use-entity";
    public static final String ON_ITEM_ATTACK = "mcjavapaperplugin/on-item/attack";
    public static final String ON_ITEM_BREAK_BLOCK = "mcjavapaperplugin/on-item/break-block";
    public static final String ON_ITEM_PLACE_BLOCK = "mcjavapaperplugin/on-item/place-block";

    public static final String ON_ITEM_CONSUME = "mcjavapaperplugin/on-item/consume";
    public static final String ON_ITEM_WEAR = "mcjavapaperplugin/on-item/damage";
    public static final String ON_ITEM_BROKE = "mcjavapaperplugin/on-item/break";
    public static final String ON_ITEM_DROPPED = "mcjavapaperplugin/on-item/drop";
    public static final String ON_ITEM_PICKUP = "mcjavapaperplugin/on-item/pickup";
    public static final String ON_ITEM_SELECT = "mcjavapaperplugin/on-item/select";
    public static final String ON_ITEM_DESELECT = "mcjavapaperplugin/on-item/deselect";
    public static final String ON_ITEM_EQUIP = "mcjavapaperplugin/on-item/equip";
    public static final String ON_ITEM_UNEQUIP = "mcjavapaperplugin/on-item/unequip";
    public static final String ON_ITEM_SWAP_HANDS = "mcjavapaperplugin/on-item/swap-hands";
    public static final String ON_ITEM_DROP = "mcjavapaperplugin/on/item-drop";

    public static final String ON_DEATH = "mcjavapaperplugin/on/death";
    public static final String ON_ENTITY_DEATH = "mcjavapaperplugin/on/entity-death";
    public static final String ON_RESPAWN = "mcjavapaperplugin/on/respawn";

    public static final String ON_LINK_EVENT = "mcjavapaperplugin/on/event";

    public static final String ON_COMMAND = "mcjavapaperplugin/on/command";

    /**
     * The lookup methods lowercase the name they are given with Locale.ROOT, so only keys stored
     * in lower case can be found; the LinkedHashMap copies keep the caller's insertion order.
     */
    private final Map<String, LoadedPack> packs;
    private final Map<String, LoadedEntity> commands;
    private final Map<String, LoadedEntity> guis;
    private final Map<String, LoadedEntity> items;
    /**
     * Maps a trigger type to the entities listening for it, in the order the caller supplied them.
     */
    private final Map<String, List<LoadedEntity>> byTrigger;
    private final List<String> warnings;

    PackRegistry(Map<String, LoadedPack> packs, Map<String, LoadedEntity> commands,
                 Map<String, LoadedEntity> guis, Map<String, LoadedEntity> items,
                 Map<String, List<LoadedEntity>> byTrigger, List<String> warnings) {
        this.packs = Collections.unmodifiableMap(new LinkedHashMap<>(packs));
        this.commands = Collections.unmodifiableMap(new LinkedHashMap<>(commands));
        this.guis = Collections.unmodifiableMap(new LinkedHashMap<>(guis));
        this.items = Collections.unmodifiableMap(new LinkedHashMap<>(items));
        // Copying only the outer map would leave the caller's lists shared, so each list is copied
        // and wrapped as well.
        Map<String, List<LoadedEntity>> index = new LinkedHashMap<>();
        for (Map.Entry<String, List<LoadedEntity>> e : byTrigger.entrySet()) {
            index.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
        }
        this.byTrigger = Collections.unmodifiableMap(index);
        this.warnings = Collections.unmodifiableList(new ArrayList<>(warnings));
    }

    /**
     * A registry with no packs, entities or warnings: every lookup on it returns null, and
     * listeners() returns an empty list.
     */
    public static PackRegistry empty() {
        return new PackRegistry(
                Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), List.of());
    }

    /**
     * A read-only view of the packs, in the order they were inserted.
     */
    public Collection<LoadedPack> packs() {
        return packs.values();
    }

    public LoadedPack pack(String slug) {
        return slug == null ? null : packs.get(slug.toLowerCase(Locale.ROOT));
    }

    public int size() {
        return packs.size();
    }

    /**
     * Builds a new list on each call, pack by pack in pack order, so callers may change it freely.
     */
    public List<LoadedEntity> entities() {
        List<LoadedEntity> all = new ArrayList<>();
        for (LoadedPack pack : packs.values()) {
            all.addAll(pack.entities);
        }
        return all;
    }

    public List<String> warnings() {
        return warnings;
    }

    public LoadedEntity command(String label) {
        return label == null ? null : commands.get(label.toLowerCase(Locale.ROOT));
    }

    /**
     * An unmodifiable key view, with the keys in the case they were stored in.
     */
    public Set<String> commandLabels() {
        return commands.keySet();
    }

    public LoadedEntity gui(String id) {
        return id == null ? null : guis.get(id.toLowerCase(Locale.ROOT));
    }

    public LoadedEntity item(String key) {
        return key == null ? null : items.get(key.toLowerCase(Locale.ROOT));
    }

    public Set<String> itemReferences() {
        return items.keySet();
    }

    /**
     * Never returns null: an unknown trigger type yields an empty immutable list.
     */
    public List<LoadedEntity> listeners(String event) {
        List<LoadedEntity> list = byTrigger.get(event);
        return list == null ? Collections.<LoadedEntity>emptyList() : list;
    }

    /**
     * Filters a fresh entities() list, so each call walks every entity of every pack.
     */
    public List<LoadedEntity> failures() {
        List<LoadedEntity> failed = new ArrayList<>();
        for (LoadedEntity entity : entities()) {
            if (entity.failure != null) {
                failed.add(entity);
            }
        }
        return failed;
    }

    /**
     * Calls retire on the runtime of each entity that has one and skips entities whose runtime is
     * null; the snapshot's own maps do not change.
     */
    public void retire() {
        for (LoadedPack pack : packs.values()) {
            for (LoadedEntity entity : pack.entities) {
                if (entity.runtime != null) {
                    entity.runtime.retire();
                }
            }
        }
    }

    /**
     * The union of every pack's denied set, with duplicates dropped and the first occurrence kept
     * in pack order.
     */
    public Set<String> deniedCapabilities() {
        Set<String> denied = new LinkedHashSet<>();
        for (LoadedPack pack : packs.values()) {
            denied.addAll(pack.denied);
        }
        return denied;
    }
}

/*
 * Lists every node id this module claims and registers the whole Minecraft node library by calling
 * each section class in a fixed order. TYPES and capabilities() are static, read-only sets built
 * in declaration order, and register() fans one NodeRegistry out to every section. Sections that
 * resolve platform services also receive the optional service bundle. The triggers and the
 * location and net ids in TYPES match those registered by McTriggers, LocationNodes and NetNodes.
 */
package app.velnefen.nodes.mc;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.platform.PlatformServices;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Registers the native Minecraft node library on a {@link NodeRegistry}: the triggers and every
 * section's nodes. The GUI triggers are declared as needing AdvancedLib.
 */
public final class McNodes {

  /** The menu library the GUI triggers need. */
  public static final String MENU_LIBRARY = "AdvancedLib";

  /** The node ids this module claims. */
  public static final Set<String> TYPES;

  static {
    // A LinkedHashSet keeps the ids in the order they are written here and silently merges any id
    // listed twice. Iterating TYPES therefore walks triggers first, then players, entities, gui,
    // items, locations, world, config, state, net and server.
    Set<String> ids = new LinkedHashSet<>(Arrays.asList(
        // triggers
        "mcjavapaperplugin/on/command", "mcjavapaperplugin/on/player-join",
        "mcjavapaperplugin/on/player-quit", "mcjavapaperplugin/on/gui-click",
        "mcjavapaperplugin/on/gui-list", "mcjavapaperplugin/on/gui-show",
        "mcjavapaperplugin/on/gui-close", "mcjavapaperplugin/on/inventory-click",
        "mcjavapaperplugin/on/tick",
        "mcjavapaperplugin/on/block-break", "mcjavapaperplugin/on/block-place",
        "mcjavapaperplugin/on/interact",
        "mcjavapaperplugin/on/chat", "mcjavapaperplugin/on/death",
        "mcjavapaperplugin/on/entity-death", "mcjavapaperplugin/on/respawn",
        "mcjavapaperplugin/on/damage", "mcjavapaperplugin/on/item-use",
        "mcjavapaperplugin/on/item-drop",
        // item triggers
        "mcjavapaperplugin/on-item/right-click", "mcjavapaperplugin/on-item/left-click",
        "mcjavapaperplugin/on-item/use-entity", "mcjavapaperplugin/on-item/attack",
        "mcjavapaperplugin/on-item/break-block", "mcjavapaperplugin/on-item/place-block",
        "mcjavapaperplugin/on-item/consume", "mcjavapaperplugin/on-item/damage",
        "mcjavapaperplugin/on-item/break", "mcjavapaperplugin/on-item/drop",
        "mcjavapaperplugin/on-item/pickup",
        "mcjavapaperplugin/on-item/select", "mcjavapaperplugin/on-item/deselect",
        "mcjavapaperplugin/on-item/equip", "mcjavapaperplugin/on-item/unequip",
        "mcjavapaperplugin/on-item/swap-hands",
        "mcjavapaperplugin/on/event",
        "mcjavapaperplugin/event/cancel",
        // players
        "mcjavapaperplugin/player/send-message", "mcjavapaperplugin/player/send-title",
        "mcjavapaperplugin/player/send-actionbar", "mcjavapaperplugin/player/play-sound",
        "mcjavapaperplugin/player/teleport", "mcjavapaperplugin/player/give-item",
        "mcjavapaperplugin/player/set-gamemode", "mcjavapaperplugin/player/set-health",
        "mcjavapaperplugin/player/set-food", "mcjavapaperplugin/player/add-effect",
        "mcjavapaperplugin/player/remove-effect", "mcjavapaperplugin/player/take-item",
        "mcjavapaperplugin/player/clear-inventory", "mcjavapaperplugin/player/kick",
        "mcjavapaperplugin/player/name", "mcjavapaperplugin/player/health",
        "mcjavapaperplugin/player/location", "mcjavapaperplugin/player/has-permission",
        "mcjavapaperplugin/player/is-op", "mcjavapaperplugin/player/gamemode",
        "mcjavapaperplugin/player/food", "mcjavapaperplugin/player/held-item",
        "mcjavapaperplugin/player/count-item",
        "mcjavapaperplugin/player/online", "mcjavapaperplugin/player/find",
        "mcjavapaperplugin/player/inventory-items", "mcjavapaperplugin/player/set-slot",
        // entities
        "mcjavapaperplugin/entity/read", "mcjavapaperplugin/entity/health",
        "mcjavapaperplugin/entity/set-health", "mcjavapaperplugin/entity/remove",
        // gui + inventory
        "mcjavapaperplugin/gui/open", "mcjavapaperplugin/gui/close",
        "mcjavapaperplugin/gui/refresh", "mcjavapaperplugin/gui/set-page",
        "mcjavapaperplugin/gui/page", "mcjavapaperplugin/gui/list-items",
        "mcjavapaperplugin/gui/show-element", "mcjavapaperplugin/gui/slots-read",
        "mcjavapaperplugin/gui/slots-set",
        "mcjavapaperplugin/inventory/open", "mcjavapaperplugin/inventory/set-slot",
        "mcjavapaperplugin/inventory/close",
        // items
        "mcjavapaperplugin/item/create", "mcjavapaperplugin/item/read",
        "mcjavapaperplugin/item/set-amount", "mcjavapaperplugin/item/enchant",
        "mcjavapaperplugin/item/same",
        // item data
        "mcjavapaperplugin/item/set-tag", "mcjavapaperplugin/item/get-tag",
        "mcjavapaperplugin/item/to-text", "mcjavapaperplugin/item/from-text",
        // locations
        "mcjavapaperplugin/location/make",
        "mcjavapaperplugin/location/split", "mcjavapaperplugin/location/offset",
        "mcjavapaperplugin/location/distance",
        // world
        "mcjavapaperplugin/world/get-block", "mcjavapaperplugin/world/set-block",
        "mcjavapaperplugin/world/drop-item", "mcjavapaperplugin/world/strike-lightning",
        "mcjavapaperplugin/world/spawn-mob", "mcjavapaperplugin/world/entities-near",
        "mcjavapaperplugin/world/play-sound", "mcjavapaperplugin/world/particle",
        "mcjavapaperplugin/world/get-time", "mcjavapaperplugin/world/set-time",
        "mcjavapaperplugin/world/set-weather", "mcjavapaperplugin/world/broadcast",
        // config
        "mcjavapaperplugin/config/get",
        // state + net + server
        "mcjavapaperplugin/state/get", "mcjavapaperplugin/state/set", "mcjavapaperplugin/state/add",
        "mcjavapaperplugin/state/has", "mcjavapaperplugin/state/delete", "mcjavapaperplugin/state/top",
        "mcjavapaperplugin/net/emit", "mcjavapaperplugin/server/run-command"));
    // Only this unmodifiable view escapes, and ids is referenced nowhere else, so the set cannot
    // change after class loading.
    TYPES = Collections.unmodifiableSet(ids);
  }

  private McNodes() {
  }

  /**
   * Registers the full native library, service bundle included.
   *
   * @param registry where the nodes register
   * @param services the platform service bundle the nodes run against, may be null
   */
  public static void register(NodeRegistry registry, PlatformServices services) {
    // A null registry fails before any section registers, so registration never stops halfway
    // through on that input.
    if (registry == null) throw new IllegalArgumentException("registry must not be null");
    // Triggers register first, followed by the section classes in the order below, one call each.
    McTriggers.register(registry);
    EventNodes.register(registry);
    // The services argument goes only to the player, gui, inventory, item, config and state
    // sections, and null is passed through as is. NodeSupport.platform, for instance, then returns
    // only a PlatformServices found on the run's own services, or null.
    PlayerNodes.register(registry, services);
    EntityNodes.register(registry);
    GuiNodes.register(registry, services);
    InventoryNodes.register(registry, services);
    ItemNodes.register(registry, services);
    LocationNodes.register(registry);
    WorldNodes.register(registry);
    NetNodes.register(registry);
    ConfigNodes.register(registry, services);
    StateNodes.register(registry, services);
  }

  /**
   * Registers the library without a service bundle.
   *
   * @param registry where the nodes register
   */
  public static void register(NodeRegistry registry) {
    // Same as the two-argument form with no bundle, so services must come from the run at
    // execution time.
    register(registry, null);
  }

  /** The capabilities the native library uses. */
  public static Set<String> capabilities() {
    // A new unmodifiable set of nine capability names is built on each call. "net.event" is the
    // value NetNodes.CAPABILITY checks before sending.
    return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
        "player.inventory", "player.state", "command.console", "world.modify", "chat.broadcast",
        "net.event", "entity.modify", "event.cancel", "world.effects")));
  }
}

/*
 * Declares every trigger id of the native library on a NodeRegistry, with no logic attached. It
 * also marks the four GUI triggers as depending on McNodes.MENU_LIBRARY.
 */
package app.velnefen.nodes.mc;

import app.velnefen.core.graph.NodeRegistry;

/**
 * Every trigger the native library offers, registered as bare declarations. The GUI triggers are
 * declared as needing AdvancedLib.
 */
final class McTriggers {

  private McTriggers() {
  }

  static void register(NodeRegistry r) {
    // Each trigger call only declares the id; the code that fires the trigger is not attached
    // here.
    r.trigger("mcjavapaperplugin/on/command");
    r.trigger("mcjavapaperplugin/on/player-join");
    r.trigger("mcjavapaperplugin/on/player-quit");
    r.trigger("mcjavapaperplugin/on/gui-click");
    r.trigger("mcjavapaperplugin/on/gui-list");
    r.trigger("mcjavapaperplugin/on/gui-show");
    r.trigger("mcjavapaperplugin/on/gui-close");
    // Records that gui-click, gui-list, gui-show and gui-close need the menu library. The call
    // sits right after those four ids are declared, and the other triggers carry no such
    // dependency.
    r.needs(McNodes.MENU_LIBRARY, "mcjavapaperplugin/on/gui-click", "mcjavapaperplugin/on/gui-list",
        "mcjavapaperplugin/on/gui-show", "mcjavapaperplugin/on/gui-close");
    r.trigger("mcjavapaperplugin/on/inventory-click");
    r.trigger("mcjavapaperplugin/on/tick");
    r.trigger("mcjavapaperplugin/on/block-break");
    r.trigger("mcjavapaperplugin/on/block-place");
    r.trigger("mcjavapaperplugin/on/interact");
    r.trigger("mcjavapaperplugin/on/chat");
    r.trigger("mcjavapaperplugin/on/death");
    r.trigger("mcjavapaperplugin/on/entity-death");
    r.trigger("mcjavapaperplugin/on/respawn");
    r.trigger("mcjavapaperplugin/on/damage");
    r.trigger("mcjavapaperplugin/on/item-use");
    r.trigger("mcjavapaperplugin/on/item-drop");
    // Item triggers.
    r.trigger("mcjavapaperplugin/on-item/right-click");
    r.trigger("mcjavapaperplugin/on-item/left-click");
    r.trigger("mcjavapaperplugin/on-item/use-entity");
    r.trigger("mcjavapaperplugin/on-item/attack");
    r.trigger("mcjavapaperplugin/on-item/break-block");
    r.trigger("mcjavapaperplugin/on-item/place-block");
    r.trigger("mcjavapaperplugin/on-item/consume");
    r.trigger("mcjavapaperplugin/on-item/damage");
    r.trigger("mcjavapaperplugin/on-item/break");
    r.trigger("mcjavapaperplugin/on-item/drop");
    r.trigger("mcjavapaperplugin/on-item/pickup");
    r.trigger("mcjavapaperplugin/on-item/select");
    r.trigger("mcjavapaperplugin/on-item/deselect");
    r.trigger("mcjavapaperplugin/on-item/equip");
    r.trigger("mcjavapaperplugin/on-item/unequip");
    r.trigger("mcjavapaperplugin/on-item/swap-hands");
    // The generic event trigger is declared last, after the item triggers, matching its place in
    // McNodes.TYPES.
    r.trigger("mcjavapaperplugin/on/event");
  }
}

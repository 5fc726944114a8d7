package app.velnefen.platform.paper;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The holder a pack menu's inventory carries, so a click can tell which pack and tag it came from. */
public final class PackInventory implements InventoryHolder {
  public final String packId;
  public final String tag;

  private Inventory inventory;

  public PackInventory(String packId, String tag) {
    // Null ids and tags become empty strings, so click handlers can compare them without null
    // checks.
    this.packId = packId == null ? "" : packId;
    this.tag = tag == null ? "" : tag;
  }

  /**
   * Call after creating the inventory with this holder; until then getInventory returns null.
   */
  public void attach(Inventory inventory) {
    this.inventory = inventory;
  }

  @Override
  public Inventory getInventory() {
    return inventory;
  }
}

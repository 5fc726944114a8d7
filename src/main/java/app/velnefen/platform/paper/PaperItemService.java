/*
 * Turns item specs or reference strings into Bukkit item stacks, and reads or writes a hidden
 * string id kept in each stack's persistent data. A reference that is not a material name is
 * looked up through the bound source. The spec it finds is merged with the caller's overrides and
 * resolved again, for at most MAX_REFERENCE_DEPTH custom hops, and anything left unresolved
 * becomes stone. knows walks the same chain without building anything. decorate writes name, lore,
 * model data, unbreakable, glint and identity onto the stack's meta.
 */
package app.velnefen.platform.paper;

import app.velnefen.core.ui.ItemSpec;
import app.velnefen.platform.ItemService;
import app.velnefen.platform.McValues;
import app.velnefen.platform.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds Bukkit {@link ItemStack}s from item references, keeping name, lore, model data, and glow.
 * A reference may be the base material itself or a custom item id answered by an {@link
 * ItemService.Source}.
 */
public final class PaperItemService implements ItemService {

  /** Hidden id stamped on built stacks, so a stack maps back to the item it came from. */
  public static final NamespacedKey IDENTITY =
      Objects.requireNonNull(NamespacedKey.fromString("velnefen:id"));

  /**
   * Bounds how many custom ids build follows, so an id whose material names itself, or a longer
   * cycle, ends in stone instead of recursing forever.
   */
  private static final int MAX_REFERENCE_DEPTH = 4;

  private final Logger log;
  /**
   * Volatile so that rebinding from another thread is seen; lookup reads it once into a local, so
   * each lookup uses a single source.
   */
  private volatile ItemService.Source source;

  public PaperItemService(Logger log) {
    this.log = log == null ? Logger.getLogger("velnefen") : log;
  }

  /** Bind where custom item ids resolve; null detaches so only builtin materials answer. */
  public void source(ItemService.Source source) {
    this.source = source;
  }

  @Override
  public ItemStack build(ItemSpec spec) {
    return build(spec, 0);
  }

  @Override
  public ItemStack build(String reference, int amount) {
    return build(ItemSpec.of(reference, amount), 0);
  }

  @Override
  public boolean knows(String reference) {
    // A null or blank reference leaves the key empty, so the loop never runs and the answer is
    // false.
    String key = reference == null ? "" : reference.trim();
    // Follows a chain of custom ids down to a base material; a chain longer than the cap counts as
    // unknown.
    // build reaches a material after as many as MAX_REFERENCE_DEPTH custom ids, so one more step
    // is looked at here.
    for (int depth = 0; depth <= MAX_REFERENCE_DEPTH && !key.isEmpty(); depth++) {
      Material builtin = McValues.material(key, null);
      // A material name is checked before the source, so it wins over a custom id spelled the
      // same; a material that is not an item counts as unknown.
      if (builtin != null) return builtin.isItem();
      ItemSpec found = lookup(key);
      if (found == null) return false;
      // A found spec with no material empties the key, which ends the loop as unknown.
      key = found.material == null ? "" : found.material.trim();
    }
    return false;
  }

  @Override
  public String identityOf(ItemStack stack) {
    // Without item meta there is no persistent data, so there can be no id.
    if (stack == null || stack.getType() == Material.AIR || !stack.hasItemMeta()) return null;
    ItemMeta meta = stack.getItemMeta();
    if (meta == null) return null;
    PersistentDataContainer data = meta.getPersistentDataContainer();
    String identity = data.get(IDENTITY, PersistentDataType.STRING);
    return identity == null || identity.isEmpty() ? null : identity;
  }

  @Override
  public ItemStack withIdentity(ItemStack stack, String id) {
    if (stack == null || stack.getType() == Material.AIR) return stack;
    // Works on a clone, so the caller's stack keeps its old id.
    ItemStack result = stack.clone();
    ItemMeta meta = result.getItemMeta();
    if (meta == null) return result;
    if (id == null || id.isEmpty()) {
      meta.getPersistentDataContainer().remove(IDENTITY);
    } else {
      meta.getPersistentDataContainer().set(IDENTITY, PersistentDataType.STRING, id);
    }
    // The edited meta only takes effect once it is set back on the stack.
    result.setItemMeta(meta);
    return result;
  }

  private ItemStack build(ItemSpec spec, int depth) {
    ItemSpec given = spec == null ? new ItemSpec() : spec;
    Material base = McValues.material(given.material, null);
    // Only a name that is not a material, with hop budget left, goes to the source. For example
    // "ruby_sword" resolving to a spec with material "diamond_sword" is merged and rebuilt at
    // depth 1, where the material resolves directly.
    if (base == null && depth < MAX_REFERENCE_DEPTH) {
      ItemSpec target = lookup(given.material);
      if (target != null) return build(merge(target, given), depth + 1);
    }
    Material material = base;
    // A spec with no material silently becomes stone; only a named but unknown reference is
    // logged.
    if (material == null || !material.isItem()) {
      if (given.material != null && !given.material.isEmpty()) {
        log.warning("unknown item \"" + given.material + "\", using stone instead");
      }
      material = Material.STONE;
    }
    // Clamps to 1..max stack size: an amount of 100 on a 64-stack material gives 64, and 0 or a
    // negative amount gives 1.
    int amount = Math.max(1, Math.min(given.amount, material.getMaxStackSize()));
    return decorate(new ItemStack(material, amount), given);
  }

  /** Apply an item's presentation and identity to a stack. */
  public static ItemStack decorate(ItemStack stack, ItemSpec spec) {
    if (stack == null || spec == null || stack.getType() == Material.AIR) return stack;
    ItemMeta meta = stack.getItemMeta();
    if (meta == null) return stack;

    if (spec.name != null && !spec.name.isEmpty()) {
      meta.displayName(Text.item(spec.name));
    }
    // Empty lore leaves any lore the stack already had.
    if (!spec.lore.isEmpty()) {
      List<Component> lore = new ArrayList<>(spec.lore.size());
      for (String line : spec.lore) lore.add(Text.item(line));
      meta.lore(lore);
    }
    if (spec.customModelData != null) {
      CustomModelDataComponent cmd = meta.getCustomModelDataComponent();
      // The model data number is stored as the single float in the custom model data component.
      cmd.setFloats(List.of(spec.customModelData.floatValue()));
      meta.setCustomModelDataComponent(cmd);
    }
    if (spec.unbreakable != null) meta.setUnbreakable(spec.unbreakable);
    if (spec.glowing != null) meta.setEnchantmentGlintOverride(spec.glowing);

    // An identity is only ever added here, never removed; withIdentity handles removal.
    if (spec.identity != null && !spec.identity.isEmpty()) {
      meta.getPersistentDataContainer().set(IDENTITY, PersistentDataType.STRING, spec.identity);
    }
    stack.setItemMeta(meta);
    return stack;
  }

  /**
   * No source, an empty reference and a failing source all answer null, which callers treat as not
   * found.
   */
  private ItemSpec lookup(String reference) {
    ItemService.Source bound = source;
    if (bound == null || reference == null || reference.isEmpty()) return null;
    try {
      return bound.spec(reference);
    } catch (Throwable error) {
      log.warning("item source failed on \"" + reference + "\": " + error);
      return null;
    }
  }

  /**
   * The found spec is the base, and the caller's fields win only when set. An amount counts only
   * above 1, so a request for 1 keeps the base amount. If the base has no identity, it takes the
   * caller's identity or else the reference itself, so building "ruby_sword" stamps "ruby_sword".
   * Deeper hops then keep that outermost id, unless an inner spec carries its own.
   */
  private static ItemSpec merge(ItemSpec base, ItemSpec override) {
    ItemSpec out = base.copy();
    if (override.amount > 1) out.amount = override.amount;
    if (override.name != null && !override.name.isEmpty()) out.name = override.name;
    if (!override.lore.isEmpty()) out.lore = new ArrayList<>(override.lore);
    if (override.customModelData != null) out.customModelData = override.customModelData;
    if (override.glowing != null) out.glowing = override.glowing;
    if (override.unbreakable != null) out.unbreakable = override.unbreakable;
    if (out.identity == null || out.identity.isEmpty()) {
      out.identity = override.identity != null ? override.identity : override.material;
    }
    return out;
  }
}

/*
 * Registers pure nodes for items. They create items; read an item's type, name, amount and first
 * custom model data value; change its amount or enchantments; and compare two items. Others set
 * and read a string tag under a plugin key, and turn an item into Base64 text and back. Every node
 * that changes an item clones it first and returns the copy, so the input value is left as it was.
 * Inputs are resolved through NodeSupport.stack. When an item service is installed, it builds new
 * items. tagKey and enchantment turn a user's text into registry keys.
 */
package app.velnefen.nodes.mc;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.ui.ItemSpec;
import app.velnefen.core.value.Values;
import app.velnefen.platform.ItemService;
import app.velnefen.platform.McValues;
import app.velnefen.platform.PlatformServices;
import app.velnefen.platform.Text;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Items as values a run can make, send, compare and reshape. */
final class ItemNodes {
  private ItemNodes() {}

  static void register(NodeRegistry registry, PlatformServices installed) {
    registry.pure(
        "mcjavapaperplugin/item/create",
        pins -> {
          ItemSpec spec = NodeSupport.spec(pins, 0, 1, 2, 3, 4);
          ItemService items = installed == null ? null : installed.items();
          // With an item service, its build decides everything. The fallback below turns an
          // unknown material into stone.
          if (items != null) return new Pins(items.build(spec));
          Material material = McValues.material(spec.material, Material.STONE);
          // The amount is clamped to 1..max stack size: 100 of a material that stacks to 64 gives
          // 64, and 0 gives 1.
          int amount = Math.max(1, Math.min(spec.amount, material.getMaxStackSize()));
          return new Pins(new ItemStack(material, amount));
        });
    inspect(registry, installed);
    tags(registry, installed);
  }

  /** Reading, reshaping and comparing single items. */
  private static void inspect(NodeRegistry registry, PlatformServices installed) {

    registry.pure(
        "mcjavapaperplugin/item/read",
        pins -> {
          ItemStack stack = NodeSupport.stack(pins, 0, installed);
          // No item: empty type and name, amount 0 and no model value.
          if (stack == null) return new Pins("", "", 0.0, null);
          ItemMeta meta = stack.hasItemMeta() ? stack.getItemMeta() : null;
          String name = meta != null && meta.hasDisplayName() ? Text.plain(meta.displayName()) : "";
          // Custom model data: the first float, rounded.
          List<Float> floats =
              meta == null ? List.of() : meta.getCustomModelDataComponent().getFloats();
          // The first float is rounded to the nearest whole number, so 3.6 gives 4. With no floats
          // the model pin is null.
          Integer model = floats.isEmpty() ? null : Integer.valueOf(Math.round(floats.get(0)));
          return new Pins(stack.getType().getKey().toString(), name, (double) stack.getAmount(), model);
        });

    registry.pure(
        "mcjavapaperplugin/item/set-amount",
        pins -> {
          ItemStack stack = NodeSupport.stack(pins, 0, installed);
          if (stack == null) return new Pins((ItemStack) null);
          ItemStack copy = stack.clone();
          // The amount defaults to 1 and is clamped to 1..the copy's max stack size, so 99 on an
          // item that stacks to 1 sets 1.
          copy.setAmount(Math.max(1, Math.min(Values.asInt(pins.get(1), 1), copy.getMaxStackSize())));
          return new Pins(copy);
        });

    registry.pure(
        "mcjavapaperplugin/item/enchant",
        pins -> {
          ItemStack stack = NodeSupport.stack(pins, 0, installed);
          if (stack == null) return new Pins((ItemStack) null);
          Enchantment enchantment = enchantment(pins.get(1));
          // An unknown enchantment returns the input stack itself, uncopied and unchanged.
          if (enchantment == null) return new Pins(stack);
          ItemStack copy = stack.clone();
          // Unsafe on purpose: a pack enchants past the vanilla ceiling when it means to.
          copy.addUnsafeEnchantment(enchantment, Math.max(1, Values.asInt(pins.get(2), 1)));
          return new Pins(copy);
        });

    registry.pure(
        "mcjavapaperplugin/item/same",
        pins -> {
          ItemStack a = NodeSupport.stack(pins, 0, installed);
          ItemStack b = NodeSupport.stack(pins, 1, installed);
          // Similar ignores amount: "is this the same iron sword" must not depend on a stack count.
          if (a == null || b == null) return new Pins(a == b);
          return new Pins(a.isSimilar(b));
        });

  }

  /** Persistent tags: a string an item carries, under a key this plugin owns. */
  private static void tags(NodeRegistry registry, PlatformServices installed) {
    registry.pure(
        "mcjavapaperplugin/item/set-tag",
        pins -> {
          ItemStack stack = NodeSupport.stack(pins, 0, installed);
          NamespacedKey key = tagKey(pins.get(1));
          // A missing stack or a blank tag name returns the stack as given, which may be null.
          if (stack == null || key == null) return new Pins(stack);
          ItemStack copy = stack.clone();
          ItemMeta meta = copy.getItemMeta();
          if (meta == null) return new Pins(copy); // no meta: returned untagged, not null
          String value = Values.asString(pins.get(2));
          // An empty value removes the tag, so after setting "" the get-tag node reads "" with
          // false.
          if (value.isEmpty()) {
            meta.getPersistentDataContainer().remove(key);
          } else {
            meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
          }
          // getItemMeta hands out a copy, so the changed meta has to be set back on the item to
          // take effect.
          copy.setItemMeta(meta);
          return new Pins(copy);
        });
    registry.pure(
        "mcjavapaperplugin/item/get-tag",
        pins -> {
          ItemStack stack = NodeSupport.stack(pins, 0, installed);
          NamespacedKey key = tagKey(pins.get(1));
          // An item without meta reads as untagged.
          ItemMeta meta = stack == null || !stack.hasItemMeta() ? null : stack.getItemMeta();
          if (meta == null || key == null) return new Pins("", Boolean.FALSE);
          String value = meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
          // Ok is true whenever the tag exists, even when the stored string is empty.
          return new Pins(value == null ? "" : value, value != null);
        });

    text(registry, installed);
  }

  /** An item as text and back: made to be stored or sent, never to be read. */
  private static void text(NodeRegistry registry, PlatformServices installed) {
    registry.pure(
        "mcjavapaperplugin/item/to-text",
        pins -> {
          ItemStack stack = NodeSupport.stack(pins, 0, installed);
          // Air or no item gives "" with false; nothing is serialised.
          if (stack == null || stack.getType().isAir()) return new Pins("", Boolean.FALSE);
          try {
            return new Pins(
                Base64.getEncoder().encodeToString(stack.serializeAsBytes()),
                Boolean.TRUE);
          } catch (RuntimeException hopeless) {
            // Not an item the server can serialise: Ok false, never a node that throws.
            return new Pins("", Boolean.FALSE);
          }
        });
    registry.pure(
        "mcjavapaperplugin/item/from-text",
        pins -> {
          String text = Values.asString(pins.get(0)).trim();
          if (text.isEmpty()) return new Pins(null, Boolean.FALSE);
          try {
            // Text that is not valid Base64 throws IllegalArgumentException, a RuntimeException,
            // so it ends in the same catch as bytes that are not an item.
            return new Pins(ItemStack.deserializeBytes(Base64.getDecoder().decode(text)), Boolean.TRUE);
          } catch (RuntimeException notAnItem) {
            return new Pins(null, Boolean.FALSE);
          }
        });
  }

  /** A pack-owned key for a tag name -- the same name always reads back, and never hits vanilla's. */
  private static NamespacedKey tagKey(Object raw) {
    String name =
        Values.asString(raw).trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    // A blank name gives null, and both nodes then treat the item as having no tag.
    return name.isEmpty() ? null : NamespacedKey.fromString("velnefen:t_" + name);
  }

  private static Enchantment enchantment(Object raw) {
    String name = McValues.key(raw);
    if (name.isEmpty()) return null;
    // Bare names get the minecraft namespace, so "sharpness" looks up minecraft:sharpness. Text
    // that cannot form a key, or that names no registered enchantment, gives null.
    NamespacedKey key = NamespacedKey.fromString(name.contains(":") ? name : "minecraft:" + name);
    return key == null
        ? null
        : RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT).get(key);
  }
}

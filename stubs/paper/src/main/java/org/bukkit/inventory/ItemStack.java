// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import paperstub.StubItemMeta;

/**
 * Keeps a type, an amount and its own StubItemMeta, cloning the meta on the way in and on the way
 * out. Unlike Paper, setItemMeta accepts only StubItemMeta and throws ClassCastException for any
 * other ItemMeta. Byte serialization goes through StubItemMeta rather than the server.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StubItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public void setType(Material type) { this.type = type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of this stack's meta; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new StubItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return false;
        meta = itemMeta == null ? null : ((StubItemMeta) itemMeta).clone();
        return true;
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        StubItemMeta edited = (StubItemMeta) getItemMeta();
        edited.addEnchant(enchantment, level);
        meta = edited;
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(metaOrNull(), other.metaOrNull());
    }

    private StubItemMeta metaOrNull() { return hasItemMeta() ? meta : null; }

    public byte[] serializeAsBytes() {
        if (isEmpty()) throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        return StubItemMeta.serialize(this, metaOrNull());
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return StubItemMeta.deserialize(bytes);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && other.amount == amount && isSimilar(other);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, metaOrNull()); }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}

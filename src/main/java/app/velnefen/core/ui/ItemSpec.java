/*
 * Holds the description of one displayed item, built from a parsed field map or from a bare
 * material name. fromFields tries alternative key names for most values, and it leaves the
 * nullable fields null when their key is absent, so null means "not set" and never means false or
 * zero. The extra map is carried along by copy, but no method here fills it.
 */
package app.velnefen.core.ui;

import app.velnefen.core.value.Values;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an element displays: a material name, a stack size, and an identity.
 */
public final class ItemSpec {

    /** A material key. */
    public String material = "";
    public int amount = 1;
    /** {@code null} means leave the vanilla name alone. */
    public String name;
    public List<String> lore = new ArrayList<>();
    public Integer customModelData;
    public String identity;
    public Boolean glowing;
    public Boolean unbreakable;
    /** Any further values, uninterpreted. */
    public Map<String, String> extra = new LinkedHashMap<>();

    public static ItemSpec of(String material) {
        ItemSpec s = new ItemSpec();
        // A null material becomes the empty string, so isEmpty and toString never meet null.
        s.material = material == null ? "" : material.trim();
        return s;
    }

    public static ItemSpec of(String material, int amount) {
        ItemSpec s = of(material);
        // The amount is stored as given, with no range check.
        s.amount = amount;
        return s;
    }

    public static ItemSpec fromFields(Map<String, Object> f) {
        ItemSpec s = new ItemSpec();
        if (f == null || f.isEmpty()) {
            return s;
        }
        // The first non-null key wins, so a map with both material and type takes material.
        s.material = Values.asString(Values.firstNonNull(f.get("material"), f.get("type"), f.get("item"))).trim();
        Object amount = Values.firstNonNull(f.get("amount"), f.get("count"));
        s.amount = amount == null ? 1 : Values.asInt(amount, 1);
        Object name = Values.firstNonNull(f.get("name"), f.get("display"));
        // A missing name stays null, which keeps the vanilla name, while an empty string is a real
        // empty name.
        s.name = name == null ? null : Values.asString(name);
        s.lore = loreOf(f.get("lore"));
        Object cmd = Values.firstNonNull(f.get("customModelData"), f.get("cmd"), f.get("model"));
        s.customModelData = cmd == null ? null : Values.asInt(cmd);
        Object identity = Values.firstNonNull(f.get("identity"), f.get("id"));
        s.identity = identity == null ? null : Values.asString(identity);
        Object glow = Values.firstNonNull(f.get("glowing"), f.get("glow"));
        // The glowing and unbreakable values stay three-state: null when the key is missing,
        // otherwise what Values.asBool makes of the value.
        s.glowing = glow == null ? null : Values.asBool(glow);
        Object ub = f.get("unbreakable");
        s.unbreakable = ub == null ? null : Values.asBool(ub);
        return s;
    }

    /**
     * Lore may arrive as one string with newlines or as a list; both mean the
     * same thing.
     */
    public static List<String> loreOf(Object o) {
        if (o == null) {
            return new ArrayList<>();
        }
        if (o instanceof CharSequence text) {
            String t = text.toString();
            // An empty string gives no lore lines rather than one blank line.
            if (t.isEmpty()) {
                return new ArrayList<>();
            }
            List<String> out = new ArrayList<>();
            // The -1 limit keeps trailing empty lines, so "a\r\nb\n" gives ["a", "b", ""].
            for (String line : t.split("\\r?\\n", -1)) {
                out.add(line);
            }
            return out;
        }
        // Any other value goes through Values.asStringList and is copied into a new ArrayList, so
        // the returned list can be added to.
        return new ArrayList<>(Values.asStringList(o));
    }

    public boolean isEmpty() {
        // Amount, model data, glow, unbreakable and extra are ignored here, so an item with only
        // an amount set still counts as empty.
        return material.isEmpty() && name == null && lore.isEmpty() && identity == null;
    }

    public ItemSpec copy() {
        ItemSpec s = new ItemSpec();
        s.material = material;
        s.amount = amount;
        s.name = name;
        // Lore and extra get new containers, so adding to the copy's lists leaves the original
        // unchanged.
        s.lore = new ArrayList<>(lore);
        s.customModelData = customModelData;
        s.identity = identity;
        s.glowing = glowing;
        s.unbreakable = unbreakable;
        s.extra = new LinkedHashMap<>(extra);
        return s;
    }

    @Override
    public String toString() {
        return "ItemSpec[" + material + " x" + amount + (identity == null ? "" : " id=" + identity) + "]";
    }
}

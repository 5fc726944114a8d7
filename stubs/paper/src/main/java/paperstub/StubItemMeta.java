// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** The one ItemMeta: name, lore, model data, unbreakable, glint, enchantments and stored data. */
public final class StubItemMeta implements ItemMeta, Cloneable {
    private static final Gson GSON = new Gson();
    private static final GsonComponentSerializer TEXT = GsonComponentSerializer.gson();

    private Component displayName;
    private List<Component> lore;
    private List<Float> modelFloats = List.of();
    private boolean unbreakable;
    private Boolean glint;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private DataContainer data = new DataContainer();

    @Override
    public boolean hasDisplayName() { return displayName != null; }

    @Override
    public Component displayName() { return displayName; }

    @Override
    public void displayName(Component name) { displayName = name; }

    @Override
    public void lore(List<? extends Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    @Override
    public CustomModelDataComponent getCustomModelDataComponent() { return new ModelData(modelFloats); }

    @Override
    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        // Only the component's floats are kept here. In Paper the component's flags, strings and
        // colours are set as well.
        modelFloats = component == null ? List.of() : List.copyOf(component.getFloats());
    }

    @Override
    public void setUnbreakable(boolean value) { unbreakable = value; }

    @Override
    public void setEnchantmentGlintOverride(Boolean value) { glint = value; }

    /** Puts an enchantment on at any level. */
    public void addEnchant(Enchantment enchantment, int level) { enchants.put(enchantment, level); }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean isEmpty() {
        return displayName == null && lore == null && modelFloats.isEmpty() && !unbreakable && glint == null
                && enchants.isEmpty() && data.isEmpty();
    }

    @Override
    public StubItemMeta clone() {
        try {
            StubItemMeta copy = (StubItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.data = new DataContainer();
            copy.data.values.putAll(data.values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StubItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && modelFloats.equals(m.modelFloats) && unbreakable == m.unbreakable && Objects.equals(glint, m.glint)
                && enchants.equals(m.enchants) && data.values.equals(m.data.values);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, modelFloats, unbreakable, glint, enchants, data.values); }

    @Override
    public String toString() {
        return "meta{name=" + (displayName == null ? null : StubServer.plain(displayName)) + ", lore=" + (lore == null ? 0 : lore.size())
                + ", model=" + modelFloats + ", enchants=" + enchants + ", data=" + data.values + "}";
    }

    /** A stack as JSON bytes: type, amount and every meta field. */
    public static byte[] serialize(ItemStack stack, StubItemMeta meta) {
        JsonObject out = new JsonObject();
        out.addProperty("type", stack.getType().name());
        out.addProperty("amount", stack.getAmount());
        if (meta != null) {
            if (meta.displayName != null) out.addProperty("name", TEXT.serialize(meta.displayName));
            if (meta.lore != null) {
                JsonArray lines = new JsonArray();
                for (Component line : meta.lore) lines.add(TEXT.serialize(line));
                out.add("lore", lines);
            }
            out.add("model", GSON.toJsonTree(meta.modelFloats));
            out.addProperty("unbreakable", meta.unbreakable);
            if (meta.glint != null) out.addProperty("glint", meta.glint);
            JsonObject enchants = new JsonObject();
            meta.enchants.forEach((e, level) -> enchants.addProperty(e.getKey().toString(), level));
            out.add("enchants", enchants);
            JsonObject data = new JsonObject();
            meta.data.values.forEach((key, value) -> {
                JsonObject entry = new JsonObject();
                entry.addProperty("class", value.getClass().getName());
                entry.add("value", GSON.toJsonTree(value));
                data.add(key.toString(), entry);
            });
            out.add("data", data);
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack deserialize(byte[] bytes) {
        JsonObject in = GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), JsonObject.class);
        ItemStack stack = new ItemStack(Material.valueOf(in.get("type").getAsString()), in.get("amount").getAsInt());
        if (!in.has("model")) return stack;
        StubItemMeta meta = new StubItemMeta();
        if (in.has("name")) meta.displayName = TEXT.deserialize(in.get("name").getAsString());
        if (in.has("lore")) {
            meta.lore = new ArrayList<>();
            for (JsonElement line : in.getAsJsonArray("lore")) meta.lore.add(TEXT.deserialize(line.getAsString()));
        }
        List<Float> floats = new ArrayList<>();
        for (JsonElement f : in.getAsJsonArray("model")) floats.add(f.getAsFloat());
        meta.modelFloats = List.copyOf(floats);
        meta.unbreakable = in.get("unbreakable").getAsBoolean();
        if (in.has("glint")) meta.glint = in.get("glint").getAsBoolean();
        for (Map.Entry<String, JsonElement> e : in.getAsJsonObject("enchants").entrySet()) {
            Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.fromString(e.getKey()));
            if (enchantment != null) meta.enchants.put(enchantment, e.getValue().getAsInt());
        }
        for (Map.Entry<String, JsonElement> e : in.getAsJsonObject("data").entrySet()) {
            JsonObject entry = e.getValue().getAsJsonObject();
            try {
                Object value = GSON.fromJson(entry.get("value"), Class.forName(entry.get("class").getAsString()));
                meta.data.values.put(NamespacedKey.fromString(e.getKey()), value);
            } catch (ClassNotFoundException unknown) {
                throw new IllegalArgumentException("unknown stored type " + entry.get("class"), unknown);
            }
        }
        stack.setItemMeta(meta);
        return stack;
    }

    private record ModelData(List<Float> floats) implements CustomModelDataComponent {
        ModelData {
            floats = new ArrayList<>(floats);
        }

        @Override
        public List<Float> getFloats() { return List.copyOf(floats); }

        @Override
        public void setFloats(List<Float> values) {
            floats.clear();
            floats.addAll(values);
        }
    }

    /** Values kept in their stored (primitive) form, keyed by NamespacedKey. */
    static final class DataContainer implements PersistentDataContainer {
        final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            if (key == null || type == null || value == null) throw new IllegalArgumentException("key, type and value must not be null");
            values.put(key, type.toPrimitive(value));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object stored = values.get(key);
            if (stored == null) return null;
            if (!type.getPrimitiveType().isInstance(stored)) {
                throw new IllegalArgumentException("The found tag instance (" + stored.getClass().getSimpleName()
                        + ") cannot store " + type.getPrimitiveType().getSimpleName());
            }
            return type.fromPrimitive(type.getPrimitiveType().cast(stored));
        }

        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getPrimitiveType().isInstance(values.get(key));
        }

        public boolean has(NamespacedKey key) { return values.containsKey(key); }

        @Override
        public void remove(NamespacedKey key) { values.remove(key); }

        public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }

        public boolean isEmpty() { return values.isEmpty(); }
    }
}

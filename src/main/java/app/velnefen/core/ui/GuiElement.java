package app.velnefen.core.ui;

import app.velnefen.core.value.Values;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One thing placed in a {@link GuiSpec}: a {@code type: item} for display, a
 * {@code type: slot} the player can put something in, or a {@code type: list}.
 *
 * <p>An element can cover several slots ({@code slots: "2,3,4"}).</p>
 */
public final class GuiElement {

    public static final String ITEM = "item";
    public static final String SLOT = "slot";
    public static final String LIST = "list";

    /** Optional identifier. */
    public String id;
    public String type = ITEM;
    /** Resolved slot indices. */
    public Set<Integer> slots = new LinkedHashSet<>();
    public ItemSpec item = new ItemSpec();
    public GuiBuiltin action = GuiBuiltin.NONE;
    /**
     * Which page this belongs to, 1-based. {@code 0} means every page.
     */
    public int page = 0;
    /**
     * Whether an item left placed in this slot should follow the player to the
     * next page instead of coming back.
     *
     * <p>Only takes effect on a {@code slot} element; see {@link #keeps()}.</p>
     */
    public boolean keep = false;
    /** Whatever the {@code data:} block carries, as strings. */
    public Map<String, String> data = new LinkedHashMap<>();

    public static GuiElement fromFields(Map<String, Object> f) {
        GuiElement e = new GuiElement();
        if (f == null || f.isEmpty()) {
            return e;
        }
        Object id = f.get("id");
        e.id = id == null ? null : Values.asString(id);
        String type = Values.asString(f.get("type")).trim();
        // A blank type falls back to item; any other unknown type is kept lowercased as written,
        // so it is neither editable nor a list.
        e.type = type.isEmpty() ? ITEM : type.toLowerCase(Locale.ROOT);
        // "slots" wins over "slot" when both are given.
        e.slots = slotsOf(Values.firstNonNull(f.get("slots"), f.get("slot")));

        Object item = f.get("item");
        if (item instanceof Map) {
            e.item = ItemSpec.fromFields(Values.asMap(item));
        } else if (item != null) {
            // `item: DIAMOND` is the short form: just a material.
            e.item = ItemSpec.of(Values.asString(item));
        }
        e.action = GuiBuiltin.of(f.get("action"));
        // A negative page is raised to 0, which means every page.
        e.page = Math.max(0, Values.asInt(f.get("page"), 0));
        e.keep = Values.asBool(f.get("keep"), false);
        Object data = f.get("data");
        if (data instanceof Map) {
            for (Map.Entry<String, Object> entry : Values.asMap(data).entrySet()) {
                e.data.put(entry.getKey(), Values.asString(entry.getValue()));
            }
        }
        return e;
    }

    /**
     * Accepts a single integer, a comma-separated string, or a plain list.
     * Anything that does not resolve to a non-negative slot is dropped here
     * rather than failing the whole element.
     */
    public static Set<Integer> slotsOf(Object value) {
        Set<Integer> out = new LinkedHashSet<>();
        if (value == null) {
            return out;
        }
        // Only a string containing a comma is split here; a string without one, such as "5", goes
        // through Values.asList instead.
        List<Object> parts = value instanceof CharSequence
                && value.toString().indexOf(',') >= 0
                ? splitComma(value.toString())
                : Values.asList(value);
        for (Object o : parts) {
            if (Values.isBlank(o)) {
                continue;
            }
            // -1 marks a value that is not an integer, so it is dropped along with negative slots;
            // "2, x, -3, 4" gives {2, 4}.
            int s = Values.asInt(o, -1);
            if (s >= 0) {
                out.add(s);
            }
        }
        return out;
    }

    private static List<Object> splitComma(String text) {
        List<Object> out = new ArrayList<>();
        for (String p : text.split(",")) {
            out.add(p.trim());
        }
        return out;
    }

    public boolean clickable() {
        return action.present();
    }

    public boolean editable() {
        return SLOT.equals(type);
    }

    public boolean isList() {
        return LIST.equals(type);
    }

    /**
     * Whether this slot actually carries items across pages.
     * Only ever true for a {@code slot}.
     */
    public boolean keeps() {
        return keep && editable();
    }

    /** Whether this element appears on {@code page}. */
    public boolean onPage(int page) {
        // Page 0 matches every page; for example, an element on page 2 shows only when page is 2.
        return this.page <= 0 || this.page == page;
    }

    @Override
    public String toString() {
        return "GuiElement[" + type + " slots=" + slots + " " + item + "]";
    }
}

package app.velnefen.core.ui;

import app.velnefen.core.value.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One custom GUI: a title, a row count and the elements placed in it.
 */
public final class GuiSpec {

    /** The id it is opened by; taken from the fields when the caller supplies none. */
    public String id;
    public String title = "";
    /** Rows, clamped to what one inventory can carry. */
    public int rows = 3;
    public List<GuiElement> elements = new ArrayList<>();

    public int size() {
        // For example, the default 3 rows give 27 slots, and the 6-row maximum gives 54.
        return rows * 9;
    }

    /** The highest page any element refers to, which is 1 when nothing uses pages. */
    public int declaredPages() {
        int max = 1;
        for (GuiElement e : elements) {
            if (e != null && e.page > max) {
                max = e.page;
            }
        }
        return max;
    }

    public static GuiSpec fromFields(String id, Map<String, Object> f) {
        GuiSpec g = new GuiSpec();
        g.id = id;
        if (f == null || f.isEmpty()) {
            return g;
        }
        // An id passed by the caller wins over one in the fields.
        if (g.id == null) {
            Object inner = f.get("id");
            g.id = inner == null ? null : Values.asString(inner);
        }
        g.title = Values.asString(Values.firstNonNull(f.get("title"), f.get("name")));
        g.rows = clampRows(Values.asInt(f.get("rows"), 3));
        for (Object o : Values.asList(f.get("elements"))) {
            // Entries that are not maps are skipped silently.
            if (o instanceof Map) {
                g.elements.add(GuiElement.fromFields(Values.asMap(o)));
            }
        }
        return g;
    }

    /**
     * Clamps to 1..6 rather than rejecting, so a layout asking for more rows
     * than a chest can have still opens.
     */
    public static int clampRows(int rows) {
        if (rows < 1) {
            return 1;
        }
        // For example, 0 becomes 1 and 9 becomes 6.
        return Math.min(rows, 6);
    }

    /** The element occupying a slot, letting a later element win ties. */
    public GuiElement elementAt(int slot) {
        GuiElement found = null;
        for (GuiElement e : elements) {
            // Scans every element without stopping, so when two elements claim a slot the last one
            // listed wins. This does not check page.
            if (e.slots.contains(slot)) {
                found = e;
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return "GuiSpec[" + id + " rows=" + rows + " elements=" + elements.size() + "]";
    }
}

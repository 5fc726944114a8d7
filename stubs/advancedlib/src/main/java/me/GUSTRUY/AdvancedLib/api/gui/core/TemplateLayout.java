// Stand-in for the AdvancedLib menu library, written from this project's calls.
package me.GUSTRUY.AdvancedLib.api.gui.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Places components by a character template, one string per row of 9 slots. A single-slot
 * component fills every slot of its key; a larger one fills its key's slots in reading order.
 */
public final class TemplateLayout implements Component {

    private final String[] template;
    private final Map<Character, Component> components = new LinkedHashMap<>();

    public TemplateLayout(String... template) {
        this.template = template;
    }

    public void setComponent(char key, Component component) {
        components.put(key, component);
    }

    @Override
    public Map<Integer, SlotContent> render() {
        Map<Character, List<Integer>> positions = new HashMap<>();
        for (int r = 0; r < template.length; r++) {
            String row = template[r];
            for (int c = 0; c < Math.min(9, row.length()); c++) {
                positions.computeIfAbsent(row.charAt(c), k -> new ArrayList<>()).add(r * 9 + c);
            }
        }
        Map<Integer, SlotContent> out = new HashMap<>();
        for (Map.Entry<Character, Component> entry : components.entrySet()) {
            List<Integer> at = positions.get(entry.getKey());
            if (at == null) continue;
            if (entry.getValue() instanceof SlotContent single) {
                for (int slot : at) out.put(slot, single);
                continue;
            }
            for (Map.Entry<Integer, SlotContent> inner : entry.getValue().render().entrySet()) {
                int index = inner.getKey();
                if (index >= 0 && index < at.size()) out.put(at.get(index), inner.getValue());
            }
        }
        return out;
    }
}

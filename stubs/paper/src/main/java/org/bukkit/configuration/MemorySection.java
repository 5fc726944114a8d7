// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of nested values addressed by dotted paths; unset paths fall back to the root's defaults. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;

    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    /** The defaults of the root, or null. */
    protected ConfigurationSection defaults() {
        return root == this ? null : root.defaults();
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection child) {
                for (String sub : child.getKeys(true)) keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    @Override
    public boolean isSet(String path) { return get(path, null) != null; }

    @Override
    public Object get(String path) {
        Object own = get(path, null);
        if (own != null) return own;
        ConfigurationSection defaults = defaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public Object get(String path, Object def) {
        // A null path fails here with NullPointerException, where Bukkit throws
        // IllegalArgumentException.
        if (path.isEmpty()) return this;
        // The path separator is always '.', where Bukkit takes it from the root configuration's
        // options, which can set another character.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        return map.get(path.substring(0, dot)) instanceof MemorySection child ? child.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is stored as a key here, where Bukkit's set throws
        // IllegalArgumentException for it.
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection child = map.get(head) instanceof MemorySection s ? s : null;
            if (child == null) {
                if (value == null) return;
                child = (MemorySection) createSection(head);
            }
            child.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> nested) {
            MemorySection child = (MemorySection) createSection(path);
            nested.forEach((k, v) -> child.set(String.valueOf(k), v));
        } else {
            map.put(path, value);
        }
    }

    @Override
    public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value instanceof MemorySection || value instanceof List ? def : value == null ? def : String.valueOf(value);
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    out.add(String.valueOf(item));
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> m) out.add(m);
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object own = get(path, null);
        if (own != null) return own instanceof ConfigurationSection s ? s : null;
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // An empty path is not rejected here and makes a child under an empty key, while Bukkit's
        // createSection throws IllegalArgumentException for it.
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection child = map.get(head) instanceof MemorySection s ? s : createSection(head);
            return child.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    /** Plain nested maps and lists, as written to a file. */
    protected Map<String, Object> toPlain() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toPlain() : v));
        return out;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[path='" + fullPath + "']" + toPlain(); }
}

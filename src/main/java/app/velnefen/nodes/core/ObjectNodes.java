/*
 * Registers nodes over string-keyed maps. mapOf copies any incoming Map into a fresh LinkedHashMap
 * with String.valueOf keys, or returns null for a non-map. get, set and keys therefore never
 * modify their input and always see string keys. make builds a map from the node's pin names. get
 * walks a dotted path with a fallback. set returns an edited copy, and keys lists the keys
 * together with their count.
 */
package app.velnefen.nodes.core;

import app.velnefen.core.graph.CompiledNode;
import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.graph.Run;
import app.velnefen.core.value.Values;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Ordered key-value objects represented by {@code Map<String,Object>}. */
public final class ObjectNodes {
    private ObjectNodes() {}

    public static void register(NodeRegistry r) {
        r.pure("core/object/make", ObjectNodes::make);
        r.pure("core/object/get", in -> {
            String path = Values.asString(in.get(1)).trim();
            // An empty path returns the fallback from pin 2 with a false flag.
            if (path.isEmpty()) return Pins.of(in.get(2), Boolean.FALSE);
            Object current = in.get(0);
            // A limit of -1 keeps empty segments, so "a." looks up key "". For {a: {b: 1}}, "a.b"
            // gives (1, true), while "a.c" gives (fallback, false).
            for (String key : path.split("\\.", -1)) {
                Map<String, Object> object = mapOf(current);
                if (object == null || !object.containsKey(key)) {
                    return Pins.of(in.get(2), Boolean.FALSE);
                }
                current = object.get(key);
            }
            return Pins.of(current, Boolean.TRUE);
        });
        r.pure("core/object/set", in -> {
            Map<String, Object> source = mapOf(in.get(0));
            Map<String, Object> out = source == null ? new LinkedHashMap<>() : new LinkedHashMap<>(source);
            String key = Values.asString(in.get(1)).trim();
            if (!key.isEmpty()) {
                Object value = in.get(2);
                // A null or empty-string value removes the key, so set cannot store an empty
                // string.
                if (value == null || "".equals(value)) out.remove(key);
                else out.put(key, value);
            }
            return Pins.of(out);
        });
        r.pure("core/object/keys", in -> {
            Map<String, Object> object = mapOf(in.get(0));
            // A non-map input yields an empty list and a count of 0.0.
            List<Object> keys = new ArrayList<>(object == null ? List.of() : object.keySet());
            return Pins.of(keys, (double) keys.size());
        });
    }

    private static Pins make(Run ctx, CompiledNode node, Pins in) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < in.size(); i++) {
            // The key is the compiled node's pin name at the same index. Without a node the key is
            // empty and the entry is skipped, as are null values.
            String key = node == null ? "" : node.pinName(i);
            Object value = in.get(i);
            if (!key.isEmpty() && value != null) out.put(key, value);
        }
        return Pins.of(out);
    }

    private static Map<String, Object> mapOf(Object value) {
        if (!(value instanceof Map<?, ?> input)) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : input.entrySet()) out.put(String.valueOf(entry.getKey()), entry.getValue());
        return out;
    }
}

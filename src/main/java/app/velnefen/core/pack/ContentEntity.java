/*
 * Holds one entity's raw fields and logic graph, with typed getters that read fields through
 * Values and fall back to a caller's default.
 */
package app.velnefen.core.pack;

import app.velnefen.core.value.Values;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One content entity: its raw fields plus the logic graph it carries.
 */
public final class ContentEntity {

    public String packId;

    public String id;

    public String kind;

    public Map<String, Object> fields = new LinkedHashMap<>();

    public GraphSpec graph = GraphSpec.EMPTY;

    /** {@code packId:id}. */
    public String qualifiedId() {
        // With packId unset, this yields "null:" followed by the id.
        return packId + ":" + id;
    }

    public Object field(String key) {
        return fields == null ? null : fields.get(key);
    }

    public boolean hasField(String key) {
        // A key mapped to null counts as missing, as does any key when fields is null.
        return field(key) != null;
    }

    public String string(String key, String def) {
        Object v = field(key);
        // An absent or null field returns def without calling Values; otherwise def is handed to
        // Values along with the value.
        return v == null ? def : Values.asString(v, def);
    }

    public int integer(String key, int def) {
        Object v = field(key);
        return v == null ? def : Values.asInt(v, def);
    }

    public boolean flag(String key, boolean def) {
        Object v = field(key);
        return v == null ? def : Values.asBool(v, def);
    }

    public List<Object> list(String key) {
        return Values.asList(field(key));
    }

    public Map<String, Object> map(String key) {
        return Values.asMap(field(key));
    }

    @Override
    public String toString() {
        return kind + " " + qualifiedId() + " (" + graph.size() + " nodes)";
    }
}

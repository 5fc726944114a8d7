package app.velnefen.core.pack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A loaded pack: its manifest and its content entities by collection.
 */
public final class Pack {

    public PackManifest manifest = new PackManifest();

    /** Collection name to its entities. */
    public Map<String, List<ContentEntity>> collections = new LinkedHashMap<>();

    /** Non-fatal issues found while loading. */
    public List<String> warnings = new ArrayList<>();

    /** Where this pack was read from, or null for in-memory data. */
    public Path source;

    public String id() {
        return manifest == null ? null : manifest.id;
    }

    public List<ContentEntity> collection(String kind) {
        List<ContentEntity> found = collections.get(kind);
        // A missing collection yields an immutable empty list, so callers must not add to the
        // result.
        return found == null ? Collections.emptyList() : found;
    }

    public ContentEntity entity(String kind, String entityId) {
        for (ContentEntity e : collection(kind)) {
            // This throws if a stored entity has a null id. When ids repeat, the first match in
            // list order wins.
            if (e.id.equals(entityId)) {
                return e;
            }
        }
        return null;
    }

    public List<ContentEntity> entities() {
        // The result is a fresh list in collection order, so changing it does not change the pack.
        List<ContentEntity> all = new ArrayList<>();
        for (List<ContentEntity> group : collections.values()) {
            all.addAll(group);
        }
        return all;
    }

    public int size() {
        // The count runs over all collections each call and equals entities().size() without
        // building the list.
        int n = 0;
        for (List<ContentEntity> group : collections.values()) {
            n += group.size();
        }
        return n;
    }

    @Override
    public String toString() {
        return "Pack{" + id() + ", " + size() + " entities, " + warnings.size() + " warnings}";
    }
}

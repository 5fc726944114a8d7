/*
 * Holds a declared graph's node specs by id; new instances keep insertion order.
 */
package app.velnefen.core.pack;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A logic graph as declared: node specs by id.
 */
public final class GraphSpec {

    /**
     * EMPTY wraps an immutable map, so adding nodes to it throws UnsupportedOperationException.
     */
    public static final GraphSpec EMPTY = new GraphSpec(Collections.emptyMap());

    public Map<String, NodeSpec> nodes = new LinkedHashMap<>();

    public GraphSpec() {}

    public GraphSpec(Map<String, NodeSpec> nodes) {
        // The given map is kept, not copied, so later changes by the caller show here.
        this.nodes = nodes == null ? new LinkedHashMap<>() : nodes;
    }

    public NodeSpec node(String id) {
        return nodes == null || id == null ? null : nodes.get(id);
    }

    public int size() {
        return nodes == null ? 0 : nodes.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public String toString() {
        return "GraphSpec{" + size() + " nodes}";
    }
}

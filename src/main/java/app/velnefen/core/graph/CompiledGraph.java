package app.velnefen.core.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An immutable, validated program: every id resolved to an object reference,
 * every node type checked against the registry, every trigger listed.
 */
public final class CompiledGraph {

    private final Map<String, CompiledNode> nodes;
    private final Map<String, List<CompiledNode>> triggers;
    private final Set<String> usedTypes;
    private final List<String> warnings;

    CompiledGraph(Map<String, CompiledNode> nodes,
                  Map<String, List<CompiledNode>> triggers,
                  Set<String> usedTypes,
                  List<String> warnings) {
        // The node map is copied, so later changes to the compiler's map cannot show through;
        // insertion order is kept for nodes().
        this.nodes = Collections.unmodifiableMap(new LinkedHashMap<>(nodes));
        Map<String, List<CompiledNode>> t = new LinkedHashMap<>();
        for (Map.Entry<String, List<CompiledNode>> e : triggers.entrySet()) {
            // Each trigger list is wrapped, not copied: the wrapper stays read-only for callers,
            // but it still reads through to the list the compiler built.
            t.put(e.getKey(), Collections.unmodifiableList(e.getValue()));
        }
        this.triggers = Collections.unmodifiableMap(t);
        // Used types and warnings are wrapped without copying, so the compiler must not touch them
        // after construction.
        this.usedTypes = Collections.unmodifiableSet(usedTypes);
        this.warnings = Collections.unmodifiableList(warnings);
    }

    /** @return every trigger of the given type, in node order. Never null. */
    public List<CompiledNode> triggersOf(String type) {
        List<CompiledNode> l = triggers.get(type);
        return l == null ? Collections.emptyList() : l;
    }

    /** @return every trigger, of any type, in node order. */
    public List<CompiledNode> triggers() {
        // Built fresh on every call, grouped by trigger type in first-seen order, then by node
        // order within a type.
        List<CompiledNode> all = new ArrayList<>();
        for (List<CompiledNode> l : triggers.values()) {
            all.addAll(l);
        }
        return Collections.unmodifiableList(all);
    }

    /** @return every trigger type present in the graph. */
    public Set<String> triggerTypes() {
        // Already read-only, since the map itself is unmodifiable.
        return triggers.keySet();
    }

    /** @return every node type used. */
    public Set<String> usedTypes() {
        return usedTypes;
    }

    /** @return the node with this id, or null if no such node exists. */
    public CompiledNode node(String id) {
        return nodes.get(id);
    }

    public Collection<CompiledNode> nodes() {
        return nodes.values();
    }

    public int size() {
        return nodes.size();
    }

    /** @return human-readable notes about dangling references etc. Empty for a clean graph. */
    public List<String> warnings() {
        return warnings;
    }
}

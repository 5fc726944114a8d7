package app.velnefen.nodes.flow;

import app.velnefen.core.graph.NodeRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The flow package: its node families, registered explicitly and named in one place.
 */
public final class FlowPackage {

    private FlowPackage() {
    }

    /** Registers every node handler of this package into {@code registry}. */
    public static void register(NodeRegistry registry) {
        // Each family below registers under its own type names, and types() lists the families in
        // the same order.
        if (registry == null) {
            throw new IllegalArgumentException("a registry is required");
        }
        FlowNodes.register(registry);
        DataNodes.register(registry);
        VarNodes.register(registry);
        FnNodes.register(registry);
        DebugNodes.register(registry);
    }

    /** Every node type of this package, for validating a graph against this registry. */
    public static List<String> types() {
        List<String> all = new ArrayList<>();
        all.addAll(FlowNodes.types());
        all.addAll(DataNodes.types());
        all.addAll(VarNodes.types());
        all.addAll(FnNodes.types());
        all.addAll(DebugNodes.types());
        return Collections.unmodifiableList(all);
    }
}

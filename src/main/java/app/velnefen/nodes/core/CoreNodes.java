package app.velnefen.nodes.core;

import app.velnefen.core.graph.NodeRegistry;

import java.util.function.LongSupplier;

/** Registry composition for the built-in node domains. */
public final class CoreNodes {
    public static final int SIZE = 64;

    private CoreNodes() {}

    /** Register the built-in library using the system clock. */
    public static void register(NodeRegistry r) {
        register(r, System::currentTimeMillis);
    }

    /** Register the built-in library with the given clock for time nodes. */
    public static void register(NodeRegistry r, LongSupplier clock) {
        // Each domain registers its own node ids into the shared registry.
        MathNodes.register(r);
        StringNodes.register(r);
        CompareNodes.register(r);
        LogicNodes.register(r);
        ConvertNodes.register(r);
        ArrayNodes.register(r);
        ObjectNodes.register(r);
        TimeNodes.register(r, clock);
    }
}

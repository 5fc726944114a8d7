package app.velnefen.nodes.core;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.value.Values;

/** Boolean operators over loosely typed pin values. */
public final class LogicNodes {
    private LogicNodes() {}

    public static void register(NodeRegistry r) {
        // Java's && and || short-circuit, but both inputs are already evaluated as pins, so only
        // truthy calls are skipped.
        r.pure("core/logic/and",   in -> bool(truthy(in.get(0)) && truthy(in.get(1))));
        r.pure("core/logic/or",    in -> bool(truthy(in.get(0)) || truthy(in.get(1))));
        r.pure("core/logic/not",   in -> bool(!truthy(in.get(0))));
        r.pure("core/logic/xor",   in -> bool(truthy(in.get(0)) != truthy(in.get(1))));
    }

    /** Null is false; booleans, numbers and text are read by {@link Values#asBool}; any other object is true. */
    static boolean truthy(Object v) {
        // Non-null values other than Boolean, Number or CharSequence, such as maps and lists,
        // always count as true.
        if (v == null) return false;
        if (v instanceof Boolean || v instanceof Number || v instanceof CharSequence) return Values.asBool(v, false);
        return true;
    }

    private static Pins bool(boolean v) { return Pins.of(v); }
}

/*
 * Writes a message through the flow context's log at a checked level, then emits the same message
 * on the node's output so the flow can keep using it.
 */
package app.velnefen.nodes.flow;

import app.velnefen.core.graph.FlowContext;
import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.value.Values;

import java.util.List;
import java.util.Locale;

/** {@code core/debug/log}: writes a diagnostic through the run's context. */
public final class DebugNodes {

    /** The node type. */
    public static final String LOG = "core/debug/log";

    private static final List<String> LEVELS = List.of("debug", "info", "warn", "error");

    private DebugNodes() {
    }

    public static void register(NodeRegistry registry) {
        registry.flow(LOG, DebugNodes::log);
    }

    public static List<String> types() {
        return List.of(LOG);
    }

    private static void log(FlowContext ctx) {
        String message = Values.asString(ctx.input(0));
        // The level comes from pin 1, with "info" passed as its fallback, and is trimmed and
        // lowercased so " WARN " matches warn; any name outside LEVELS also becomes info.
        String level = Values.asString(ctx.input(1), "info").trim().toLowerCase(Locale.ROOT);
        if (!LEVELS.contains(level)) {
            level = "info";
        }
        ctx.log(level, message);
        ctx.emit(new Pins(message));
    }
}

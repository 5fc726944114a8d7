/*
 * Lets a graph define named functions and call them. Call looks the name up in a per-graph index
 * of define triggers, pushes a call frame holding its arguments, publishes them on the definition
 * and follows its exec pins inline. A return node reached during that body stores its inputs as
 * the current frame's result. Once the body finishes, call pops its frame, marks it complete and
 * emits the result. The index is built on a graph's first lookup and kept in a weakly keyed map.
 */
package app.velnefen.nodes.flow;

import app.velnefen.core.graph.CallFrame;
import app.velnefen.core.graph.CompiledGraph;
import app.velnefen.core.graph.CompiledNode;
import app.velnefen.core.graph.FlowContext;
import app.velnefen.core.graph.Input;
import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.graph.Run;
import app.velnefen.core.value.Values;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** User functions: {@code core/fn/define}, {@code core/fn/return}, {@code core/fn/call}. */
public final class FnNodes {
    public static final String CALL = "core/fn/call", DEFINE = "core/fn/define", RETURN = "core/fn/return",
            FIELD_NAME = "name", FIELD_TARGET = "target";
    /** Definitions ride their compiled graph so a graph is indexed once, not once per call. */
    private static final Map<CompiledGraph, Map<String, CompiledNode>> FUNCTIONS = Collections
            .synchronizedMap(new WeakHashMap<>());

    private FnNodes() {
    }

    public static void register(NodeRegistry registry) {
        registry.flow(CALL, FnNodes::call);
        // Define has no handler of its own: it is only an entry point that call publishes into and
        // follows.
        registry.trigger(DEFINE);
        registry.flow(RETURN, FnNodes::output);
    }

    public static List<String> types() {
        return List.of(CALL, DEFINE, RETURN);
    }

    private static void call(FlowContext ctx) {
        Run run = ctx.run;
        // A non-blank target field fixes the callee; otherwise pin 0 carries the name and the
        // arguments start one pin later.
        boolean constant = !Values.isBlank(ctx.setting(FIELD_TARGET));
        String name = constant ? Values.asString(ctx.setting(FIELD_TARGET)).trim()
                : Values.asString(ctx.input(0)).trim();
        CompiledGraph graph = run.graph();
        if (graph == null) {
            ctx.log("error", "cannot call \"" + name
                    + "\": this run does not know its graph, build it with new Run(runtime, origin, graph)");
            return;
        }
        CompiledNode entry = functionsOf(graph).get(name);
        if (entry == null) {
            ctx.log("warn", "calls \"" + name
                    + "\", which no core/fn/define node in this graph declares: call skipped");
            return;
        }
        // With a wired name and three inputs, first is 1, so the arguments are inputs 1 and 2.
        Pins arguments = arguments(ctx, constant ? 0 : 1);
        CallFrame frame = new CallFrame(name, ctx.node, arguments);
        run.pushCall(frame);
        if (run.aborted())
            return;
        try {
            run.publish(entry, arguments);
            // The body runs inline before this returns, so a return node reached along the way has
            // already filled the frame.
            run.followAll(entry);
        } finally {
            // Ours comes off, and a mismatch is a bug worth naming rather than masking by
            // popping whatever happens to be there.
            CallFrame popped = run.popCall();
            if (popped != frame) {
                run.abort("call stack of \"" + name + "\" came back unbalanced");
            }
        }
        // An abort during the body, or one from an unbalanced stack, ends the call here without
        // emitting anything.
        if (run.aborted())
            return;
        // Marking the frame complete lets a return that arrives later, after a delay, see that its
        // value is no longer collected.
        frame.complete();
        ctx.emit(frame.result());
    }

    private static void output(FlowContext ctx) {
        CallFrame frame = ctx.run.currentCall();
        if (frame == null) {
            ctx.log("warn", "returns while no function is running, ignored");
            return;
        }
        // Every input pin becomes one result value, in pin order.
        Object[] values = new Object[ctx.inputCount()];
        for (int i = 0; i < values.length; i++)
            values[i] = ctx.input(i);
        frame.result(new Pins(values));
        // A value arriving after the caller has already moved on is dropped; warn instead of
        // dropping it quietly.
        if (frame.completed()) {
            ctx.log("warn", "returns from \"" + frame.functionId
                    + "\" after the call already continued: a core/flow/delay inside a function makes the call return "
                    + "straight away, so this value is dropped. Put the wait in the caller, after the call");
        }
    }

    /**
     * Looks a definition up by its trimmed name in the same cached index that call uses; a null
     * graph, a null name or an unknown name gives null.
     */
    public static CompiledNode entryPoint(CompiledGraph graph, String name) {
        return graph == null || name == null ? null : functionsOf(graph).get(name.trim());
    }

    private static Pins arguments(FlowContext ctx, int first) {
        // Clamped at zero, so a call with fewer inputs than first yields Pins.EMPTY rather than a
        // negative array size.
        int count = Math.max(0, ctx.inputCount() - first);
        if (count == 0)
            return Pins.EMPTY;
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++)
            values[i] = ctx.input(i + first);
        return new Pins(values);
    }

    static Map<String, CompiledNode> functionsOf(CompiledGraph graph) {
        // Builds the index once per graph; the weak keys let an entry go once nothing else holds
        // its graph.
        return FUNCTIONS.computeIfAbsent(graph, FnNodes::index);
    }

    private static Map<String, CompiledNode> index(CompiledGraph graph) {
        Map<String, CompiledNode> byName = new LinkedHashMap<>();
        for (CompiledNode entry : graph.triggersOf(DEFINE))
            byName.putIfAbsent(nameOf(entry), entry); // the first definition of a name wins
        return byName;
    }

    private static String nameOf(CompiledNode entry) {
        Object setting = entry.data(FIELD_NAME);
        if (!Values.isBlank(setting))
            return Values.asString(setting).trim();
        // Without a data field, a literal wired into pin 0 names the function.
        if (entry.inputCount() == 0)
            return "";
        // Any other input at pin 0 leaves the definition unnamed, so it is indexed under the empty
        // string.
        return entry.inputs[0] instanceof Input.Literal literal ? (literal.value() == null ? "" : literal.value().trim()) : "";
    }

    /** Names declared by more than one definition in the graph. */
    public static List<String> duplicateNames(CompiledGraph graph) {
        if (graph == null)
            return List.of();
        Set<String> seen = new LinkedHashSet<>(), repeated = new LinkedHashSet<>();
        for (CompiledNode entry : graph.triggersOf(DEFINE)) {
            String name = nameOf(entry);
            // Set.add returns false on a repeat, so the names a, b, a, a give [a], in order of
            // first repeat; unnamed definitions count under the empty string too.
            if (!seen.add(name))
                repeated.add(name);
        }
        return List.copyOf(repeated);
    }
}

package app.velnefen.nodes.flow;

import app.velnefen.core.graph.CompiledNode;
import app.velnefen.core.graph.FlowContext;
import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.graph.Run;
import app.velnefen.core.value.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code core/var/set}, {@code core/var/get} and {@code core/array/push}.
 *
 * <h2>{@code push} returns the array</h2>
 *
 * <p>It takes {@code (name, element)}, appends to the named run variable, <i>stores</i> the
 * result and <i>emits</i> it, so two pushes in a row each see the list the one before left.
 */
public final class VarNodes {

    /** {@code core/var/set}. */
    public static final String SET = "core/var/set";
    /** {@code core/var/get}. */
    public static final String GET = "core/var/get";
    /** {@code core/array/push}. */
    public static final String PUSH = "core/array/push";

    private VarNodes() {
    }

    /** Registers the three handlers. */
    public static void register(NodeRegistry registry) {
        registry.flow(SET, VarNodes::set);
        registry.pure(GET, (run, self, in) -> get(run, self, in));
        registry.flow(PUSH, VarNodes::push);
    }

    /** The registered types. */
    public static List<String> types() {
        return List.of(SET, GET, PUSH);
    }

    // ---- handlers ------------------------------------------------------------

    private static void set(FlowContext ctx) {
        String name = Values.asString(ctx.input(0)).trim();
        Object value = ctx.input(1);
        if (name.isEmpty()) {
            ctx.log("warn", "sets a variable with no name, ignored");
        } else {
            // An empty name is not stored, but the value is still emitted.
            ctx.run.variable(name, value);
        }
        // The value is emitted as well as stored, so it can be used further along.
        ctx.emit(new Pins(value));
    }

    /** Pure: the variable's value and whether it was set. */
    private static Pins get(Run run, CompiledNode self, Pins in) {
        String name = Values.asString(in.get(0)).trim();
        boolean present = run.hasVariable(name);
        // An unset variable falls back to pin 1.
        Object value = present ? run.variable(name) : in.get(1);
        return new Pins(value, present);
    }

    private static void push(FlowContext ctx) {
        String name = Values.asString(ctx.input(0)).trim();
        Object element = ctx.input(1);
        if (name.isEmpty()) {
            // once() makes the warning appear a single time per node per run, however many times
            // this runs.
            if (ctx.run.once("push-unnamed:" + ctx.node.id)) {
                ctx.log("warn", "adds to a list with no variable name, ignored");
            }
            // An unnamed push still emits a new empty list, so later nodes always get a list.
            ctx.emit(new Pins(new ArrayList<>()));
            return;
        }
        Object held = ctx.run.hasVariable(name) ? ctx.run.variable(name) : null;
        // A COPY: the list held before may still be in use elsewhere, and appending to it
        // in place would change a value nobody here asked to change.
        List<Object> grown = new ArrayList<>(Values.asList(held));
        grown.add(element);
        ctx.run.variable(name, grown);
        ctx.emit(new Pins(grown));
    }
}

package app.velnefen.nodes.flow;

import app.velnefen.core.graph.CompiledNode;
import app.velnefen.core.graph.FlowContext;
import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.graph.Run;
import app.velnefen.core.graph.Scheduler;
import app.velnefen.core.value.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * The control-flow {@code core/flow} nodes — {@code branch}, {@code sequence}, {@code delay},
 * {@code repeat}, {@code foreach}, {@code random}.
 *
 * <p>{@code delay} suspends the run and resumes it from the scheduler once the wait is over,
 * on the run's anchor when it has one.
 */
public final class FlowNodes {

    /** Node type: branch on a bool pin. */
    public static final String BRANCH = "core/flow/branch";
    /** Node type: wait, then continue. */
    public static final String DELAY = "core/flow/delay";
    /** Node type: pick one exec pin, by weight. */

    public static final String RANDOM = "core/flow/random";

    /** Node type: repeat the body a fixed number of times. */
    public static final String REPEAT = "core/flow/repeat";

    /** Node type: run the body once per item of a list. */
    public static final String FOR_EACH = "core/flow/foreach";

    /** Node type: run its exec pins in order. */
    public static final String SEQUENCE = "core/flow/sequence";

    /** Exec pins of {@code BRANCH}. */
    public static final int PIN_TRUE = 0, PIN_FALSE = 1;

    /** Exec pins of {@code REPEAT} and {@code FOR_EACH}: the body, then what runs after the loop. */
    public static final int PIN_BODY = 0, PIN_DONE = 1;

    /** Past this, a loop fails the run instead of spinning. */
    public static final int MAX_ITERATIONS = 100_000;

    /**
     * What one tick is, in milliseconds.
     *
     * <p>{@code delay} takes milliseconds; the scheduler only waits in ticks.
     */
    public static final long MILLIS_PER_TICK = 50L;

    private FlowNodes() {
    }

    /** Registers every {@code core/flow} node. */
    public static void register(NodeRegistry registry) {
        registry.flow(BRANCH, FlowNodes::branch);
        registry.flow(DELAY, FlowNodes::delay);
        registry.flow(RANDOM, FlowNodes::random);
        registry.flow(REPEAT, FlowNodes::repeat);
        registry.flow(FOR_EACH, FlowNodes::forEach);
        registry.flow(SEQUENCE, FlowNodes::sequence);
    }

    /** Every flow node type this family registers. */
    public static List<String> types() {
        return List.of(BRANCH, DELAY, RANDOM, REPEAT, FOR_EACH, SEQUENCE);
    }

    // ---- handlers ------------------------------------------------------------

    private static void branch(FlowContext ctx) {
        ctx.follow(Values.asBool(ctx.input(0)) ? PIN_TRUE : PIN_FALSE);
    }

    private static void delay(FlowContext ctx) {
        long millis = Values.asLong(ctx.input(0), 0);
        // Zero, negative or unreadable waits continue at once, without suspending the run.
        if (millis <= 0) {
            ctx.follow(0);
            return;
        }
        // Rounded to the NEAREST tick rather than down, which would turn any wait under 50ms
        // into no wait at all. Never below one.
        long ticks = Math.max(1L, Math.round(millis / (double) MILLIS_PER_TICK));
        Scheduler scheduler = ctx.runtime().scheduler();
        if (scheduler == null) {
            // Without a scheduler the wait cannot be honoured; say so and continue.
            ctx.log("error", "has no scheduler to wait on, continuing immediately");
            ctx.follow(0);
            return;
        }
        // Suspend now and continue from pin 0 once the scheduler fires. An anchored run falls
        // back to the global scheduler if its anchor cannot take the task.
        Run running = ctx.run;
        CompiledNode node = ctx.node;
        // The run is suspended before the task is scheduled. The continuation is the only way back
        // in, and it resumes from pin 0.
        Run.Continuation pending = running.suspend();
        Runnable continueRun = () -> pending.resume(() -> running.follow(node, 0));
        Object anchor = running.anchor();
        if (anchor == null) {
            scheduler.runGlobalLater(continueRun, ticks);
        } else {
            // If the anchor cannot take the task, the fallback runs one tick later on the global
            // scheduler, not after the full wait.
            scheduler.runForLater(anchor, continueRun, ticks, () -> scheduler.runGlobalLater(continueRun, 1L));
        }
    }

    // ---- repeat and for each -----------------------------------------------------
    //
    // A loop emits its body inline, once per iteration, then follows its done pin once.

    private static void repeat(FlowContext ctx) {
        // A negative or unreadable count runs the body zero times and then follows done.
        int count = Values.asInt(ctx.input(0), 0);
        Run running = ctx.run;
        if (tooMany(ctx, count)) {
            return;
        }
        for (int i = 0; i < count; i++) {
            if (running.aborted()) {
                return;
            }
            // Each body run gets the zero-based index on its pin 0.
            ctx.emitTo(PIN_BODY, new Pins((double) i));
        }
        // After an abort, the done pin is never followed.
        if (!running.aborted()) {
            ctx.follow(PIN_DONE);
        }
    }

    private static void forEach(FlowContext ctx) {
        // A snapshot, so the body changing the source list does not disturb the loop.
        List<Object> items = new ArrayList<>(Values.asList(ctx.input(0)));
        Run running = ctx.run;
        if (tooMany(ctx, items.size())) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (running.aborted()) {
                return;
            }
            // Each body run gets the item on pin 0 and its index on pin 1.
            ctx.emitTo(PIN_BODY, new Pins(items.get(i), (double) i));
        }
        if (!running.aborted()) {
            ctx.follow(PIN_DONE);
        }
    }

    // ---- sequence ----------------------------------------------------------------

    private static void sequence(FlowContext ctx) {
        // emit with no arguments fires every exec pin in turn, which is what sequence relies on.
        ctx.emit();
    }

    // ---- random ------------------------------------------------------------------

    private static void random(FlowContext ctx) {
        int pins = ctx.execPins();
        double total = 0;
        double[] weights = new double[pins];
        for (int i = 0; i < pins; i++) {
            double weight = Values.asDouble(ctx.input(i), 1.0);
            // A missing or non-numeric weight means an equal share, not zero.
            // A negative or infinite weight never wins.
            if (!Double.isFinite(weight) || weight <= 0) {
                weight = 0;
            }
            weights[i] = weight;
            total += weight;
        }
        if (total <= 0) {
            ctx.log("warn", "has no exec pin with a weight above zero, so nothing follows it");
            return;
        }
        // Worked example: weights 1 and 3 give a total of 4. A draw under 1 picks pin 0, and
        // anything else picks pin 1.
        double draw = Math.random() * total;
        for (int i = 0; i < pins; i++) {
            draw -= weights[i];
            // The weight check stops a zero-weight pin from winning when draw has reached exactly
            // 0.
            if (draw <= 0 && weights[i] > 0) {
                ctx.follow(i);
                return;
            }
        }
        // Floating point can leave a sliver of `draw` after the last pin. Give it to the
        // last pin that can actually win, never to a zero-weighted one.
        for (int i = pins - 1; i >= 0; i--) {
            if (weights[i] > 0) {
                ctx.follow(i);
                return;
            }
        }
    }

    /** Whether {@code iterations} is above the loop limit, failing the run if so. */
    private static boolean tooMany(FlowContext ctx, int iterations) {
        // Exactly MAX_ITERATIONS is still allowed. Only counts above it abort the run.
        if (iterations <= MAX_ITERATIONS) {
            return false;
        }
        ctx.run.abort(ctx.node.id + " " + ctx.node.type + " asked for " + iterations
                + " iterations, more than the " + MAX_ITERATIONS
                + " a single loop may run: check what is wired to its count");
        return true;
    }

}

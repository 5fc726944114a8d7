package app.velnefen.core.graph;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One execution of a graph.
 *
 * <p>The run owns the state that lives as long as the execution: the values
 * its nodes have published, one layer per call frame; the cached results of
 * pure nodes; its variables; and the counters that stop a runaway graph.
 *
 * <p>Three limits stop a run and log through {@link Runtime#log}: nesting
 * deeper than {@link #maxDepth()}, more than {@link #MAX_EXECUTIONS} node
 * executions, and more than {@link #MAX_PURE_EVALUATIONS} pure evaluations.
 * The counts start over when a {@link Continuation} is resumed.
 */
public final class Run {
    /** Nesting depth used when none, or a non-positive one, is given. */
    public static final int DEFAULT_MAX_DEPTH = 64;

    /** Pure node evaluations one run may make. */
    public static final int MAX_PURE_EVALUATIONS = 1_000_000;

    /** Node executions one run may make without waiting. */
    public static final int MAX_EXECUTIONS = 1_000_000;

    public final Runtime runtime;

    /** The run's name, prefixed to every line it logs. */
    public final String origin;

    private final int maxDepth;

    private final CompiledGraph graph;

    /**
     * Value layers, innermost on top. The bottom is the entrypoint's own; a
     * call frame adds one. A layer holds the outputs its nodes published and
     * its cached pure results.
     */
    private final Deque<Scope> scopes = new ArrayDeque<>();

    /** Created lazily. */
    private Map<String, Object> variables;

    /** The object this run is for, or {@code null}. */
    private Object anchor;

    private Map<Class<?>, Object> attachments;

    /** Keys already claimed through {@link #once}. */
    private Set<String> said;

    private int depth;

    private int pureEvaluations;

    private int executions;

    private boolean aborted;

    /** How many times each node has published, so a memo can tell whether what it read has moved. */
    private final Map<CompiledNode, Integer> publishVersion = new IdentityHashMap<>();

    /** How many times each variable has been written, for the same purpose. */
    private Map<String, Integer> variableVersion;

    /**
     * What the pure value being evaluated has read so far, or {@code null}
     * where nothing is being evaluated.
     */
    private Deps deps;

    /** Bumped when a continuation is resumed; memos taken before no longer hold. */
    private int epoch;

    public Run(Runtime runtime) {
        this(runtime, "", null, DEFAULT_MAX_DEPTH);
    }

    public Run(Runtime runtime, String origin) {
        this(runtime, origin, null, DEFAULT_MAX_DEPTH);
    }

    public Run(Runtime runtime, String origin, int maxDepth) {
        this(runtime, origin, null, maxDepth);
    }

    public Run(Runtime runtime, String origin, CompiledGraph graph) {
        this(runtime, origin, graph, DEFAULT_MAX_DEPTH);
    }

    /**
     * @param maxDepth nesting a run may reach; non-positive means
     *                 {@link #DEFAULT_MAX_DEPTH}.
     */
    public Run(Runtime runtime, String origin, CompiledGraph graph, int maxDepth) {
        if (runtime == null) throw new IllegalArgumentException("a run needs a runtime");
        this.runtime = runtime;
        this.origin = origin == null ? "" : origin;
        this.graph = graph;
        this.maxDepth = maxDepth > 0 ? maxDepth : DEFAULT_MAX_DEPTH;
        // The bottom scope has no frame, which is how currentCall and returning tell the top level
        // apart.
        scopes.push(new Scope(null));
    }

    /** Sets the object this run is for. */
    public void anchor(Object anchored) {
        anchor = anchored;
    }

    /** The object this run is for, or {@code null}. */
    public Object anchor() {
        return anchor;
    }

    /** Hangs a value on this run under {@code key}, replacing any earlier one. */
    public <T> void attach(Class<T> key, T value) {
        if (key == null) return;
        if (attachments == null) attachments = new HashMap<>(4);
        attachments.put(key, value);
    }

    /** What {@link #attach} hung under {@code key}, or {@code null}. */
    public <T> T attachment(Class<T> key) {
        if (key == null || attachments == null) return null;
        return key.cast(attachments.get(key));
    }

    /** The graph this run executes, or {@code null}. */
    public CompiledGraph graph() {
        return graph;
    }

    // ---- running ----------------------------------------------------------

    /** Publishes the trigger's outputs and follows all its exec pins. */
    public void start(CompiledNode trigger, Pins outputs) {
        if (trigger == null || aborted) return;
        publish(trigger, outputs == null ? Pins.EMPTY : outputs);
        followAll(trigger);
    }

    public void start(CompiledNode trigger, Object... values) {
        start(trigger, new Pins(values));
    }

    public void execute(CompiledNode node) {
        // Once the innermost frame has returned, no further node in it runs.
        if (node == null || aborted || returning()) return;
        if (depth >= maxDepth) {
            aborted = true;
            runtime.log("warn", describe(node) + " chain is deeper than " + maxDepth
                    + " nodes, stopping this run: check for a node that feeds back into itself");
            return;
        }
        // Pre-increment, so the millionth execution still runs and the next one aborts.
        if (++executions > MAX_EXECUTIONS) {
            aborted = true;
            runtime.log("warn", describe(node)
                    + " is past the " + MAX_EXECUTIONS + " nodes one run may execute without waiting, stopping this run: check the counts wired to its loops, especially loops inside loops");
            return;
        }
        // Flow handlers that call execute again nest here, so depth counts the chain length, not
        // total work.
        depth++;
        try {
            Pins in = resolveInputs(node);
            if (aborted) return;
            if (node.flow) {
                FlowHandler handler = node.handler;
                if (handler == null) {
                    // A flow node with no handler just passes control on through every exec pin.
                    followAll(node);
                    return;
                }
                handler.run(new FlowContext(this, node, in));
                return;
            }
            Pins out = applyPure(node, in);
            // A null result from a pure handler publishes nothing and stops the chain at this
            // node.
            if (out != null) {
                publish(node, out);
                followAll(node);
            }
        } catch (Throwable failure) {
            // Any failure, including errors thrown by handlers, aborts the whole run; only the
            // first is logged.
            fail(node, failure);
        } finally {
            depth--;
        }
    }

    public void executeAll(CompiledNode[] nodes) {
        if (nodes == null) return;
        for (CompiledNode node : nodes) {
            if (aborted || returning()) return;
            execute(node);
        }
    }

    /** Executes what is wired to one exec pin of {@code node}. */
    public void follow(CompiledNode node, int execPin) {
        if (node == null || aborted) return;
        executeAll(node.execAt(execPin));
    }

    /** Executes what is wired to every exec pin of {@code node}, in pin order. */
    public void followAll(CompiledNode node) {
        if (node == null) return;
        for (CompiledNode[] pin : node.execOutput) {
            if (aborted) return;
            executeAll(pin);
        }
    }

    // ---- values -----------------------------------------------------------

    public Pins outputsOf(CompiledNode node) {
        Pins pins = scope().outputs.get(node);
        // Noted even before the node publishes, so its later publish invalidates a memo that read it.
        noteNode(node);
        if (pins == null) return Pins.EMPTY;
        return pins;
    }

    public boolean hasPublished(CompiledNode node) {
        return scope().outputs.containsKey(node);
    }

    public void publish(CompiledNode node, Pins pins) {
        if (node == null) return;
        scope().outputs.put(node, pins == null ? Pins.EMPTY : pins);
        // The version grows even when the same pins are republished, so dependent memos are always
        // recomputed.
        publishVersion.merge(node, 1, Integer::sum);
    }

    private int versionOf(CompiledNode node) {
        return publishVersion.getOrDefault(node, 0);
    }

    private int versionOfVariable(String name) {
        return variableVersion == null ? 0 : variableVersion.getOrDefault(name, 0);
    }

    private void noteNode(CompiledNode node) {
        noteNode(node, versionOf(node));
    }

    /** Records a read for the value being evaluated; the first version read is kept. */
    private void noteNode(CompiledNode node, int version) {
        // putIfAbsent keeps the version at the first read, so a later publish during the same
        // evaluation still invalidates the memo.
        if (deps != null) deps.nodes.putIfAbsent(node, version);
    }

    private void noteVariable(String name) {
        noteVariable(name, versionOfVariable(name));
    }

    private void noteVariable(String name, int version) {
        if (deps != null && name != null) deps.vars.putIfAbsent(name, version);
    }

    /** Whether nothing the memo read has been published or written since. */
    private boolean stillHolds(Memo memo) {
        // Memos from before a resume are dropped, because the scopes were swapped for a snapshot.
        if (memo.epoch() != epoch) return false;
        for (Map.Entry<CompiledNode, Integer> read : memo.deps().nodes.entrySet()) {
            if (versionOf(read.getKey()) != read.getValue()) return false;
        }
        for (Map.Entry<String, Integer> read : memo.deps().vars.entrySet()) {
            if (versionOfVariable(read.getKey()) != read.getValue()) return false;
        }
        return true;
    }

    /** Passes an inner value's reads on to the value that used it. */
    private void inherit(Deps inner) {
        if (deps == null || inner == null) return;
        for (Map.Entry<CompiledNode, Integer> read : inner.nodes.entrySet()) {
            noteNode(read.getKey(), read.getValue());
        }
        for (Map.Entry<String, Integer> read : inner.vars.entrySet()) {
            noteVariable(read.getKey(), read.getValue());
        }
    }

    public Object resolve(Input in) {
        if (in == null) return null;
        if (in instanceof Input.Literal literal) return literal.value();
        if (in instanceof Input.Connection connection) return resolveConnection(connection);
        return null;
    }

    private Object resolveConnection(Input.Connection connection) {
        CompiledNode source = connection.node();
        if (source == null) return null;
        // Only the innermost scope is looked at, so a call frame cannot see its caller's published
        // outputs.
        Pins stored = scope().outputs.get(source);
        if (stored != null) {
            noteNode(source);
            return stored.get(connection.pinIndex());
        }
        // A flow node that has not published yet has no value to give; the read is still noted, so
        // its later publish invalidates a memo that read it.
        if (source.flow) {
            noteNode(source);
            return null;
        }
        return evaluatePure(source).get(connection.pinIndex());
    }

    /**
     * Computes a pure node's outputs, reusing the cached ones while nothing
     * they read has changed. Inline nodes are computed at every read.
     */
    private Pins evaluatePure(CompiledNode node) {
        if (aborted) return Pins.EMPTY;
        Scope scope = scope();
        // Inline nodes are never cached, so each read evaluates them again and counts against the
        // pure budget.
        if (!node.inline) {
            Memo memo = scope.pure.get(node);
            if (memo != null && stillHolds(memo)) {
                inherit(memo.deps());
                return memo.pins();
            }
        }
        if (depth >= maxDepth) {
            aborted = true;
            runtime.log("warn", describe(node) + " pure inputs nest deeper than " + maxDepth
                    + ", stopping this run: check for a cycle between pure nodes");
            return Pins.EMPTY;
        }
        if (++pureEvaluations > MAX_PURE_EVALUATIONS) {
            aborted = true;
            runtime.log("warn", describe(node)
                    + " is past the " + MAX_PURE_EVALUATIONS + " value nodes one run may evaluate, stopping this run: a value node on the canvas is computed once and shared, so this is a graph that keeps asking for new ones. Look for a very long loop, or for value nodes dropped into pins, which are computed at every read");
            return Pins.EMPTY;
        }
        depth++;
        // The epoch is taken before evaluation so a resume during it makes the memo stale.
        int at = epoch;
        Deps outer = deps;
        Deps own = new Deps();
        deps = own;
        try {
            Pins in = resolveInputs(node);
            if (aborted) return Pins.EMPTY;
            Pins out = applyPure(node, in);
            Pins value = out == null ? Pins.EMPTY : out;
            // Cached in the scope captured at the start, even if a call pushed another scope
            // meanwhile.
            if (!node.inline) scope.pure.put(node, new Memo(at, own, value));
            return value;
        } catch (Throwable failure) {
            fail(node, failure);
            return Pins.EMPTY;
        } finally {
            // Restored in finally so an abort or failure still leaves the outer value's tracking
            // in place and passes its reads on.
            deps = outer;
            inherit(own);
            depth--;
        }
    }

    private Pins applyPure(CompiledNode node, Pins in) {
        PureHandler pure = node.pure;
        if (pure == null) return Pins.EMPTY;
        if (pure instanceof RunPureHandler scoped) return scoped.apply(this, node, in);
        return pure.apply(in);
    }

    private Pins resolveInputs(CompiledNode node) {
        Input[] wiring = node.inputs;
        if (wiring.length == 0) return Pins.EMPTY;
        Object[] values = new Object[wiring.length];
        for (int i = 0; i < wiring.length; i++) {
            values[i] = resolve(wiring[i]);
            // Inputs after an abort stay null; callers check aborted before using them.
            if (aborted) break;
        }
        return new Pins(values);
    }

    // ---- call frames ------------------------------------------------------

    /** Opens a new value layer for a call; stops the run when the stack is too deep. */
    public void pushCall(CallFrame frame) {
        if (frame == null) throw new IllegalArgumentException("a call frame is required");
        // Checked before the push, so the stack can hold maxDepth + 1 scopes including the bottom
        // one.
        if (scopes.size() > maxDepth) {
            aborted = true;
            runtime.log("warn", "[" + origin + "] call stack deeper than " + maxDepth
                    + ", stopping this run: check for a function that calls itself without a base case");
            return;
        }
        scopes.push(new Scope(frame));
    }

    /** Closes the innermost call's layer; {@code null} at the top level. */
    public CallFrame popCall() {
        // The bottom scope is never popped, so a surplus popCall cannot empty the stack.
        if (scopes.size() <= 1) return null;
        return scopes.pop().frame;
    }

    /** Returns the current call frame, or {@code null} at the top level. */
    public CallFrame currentCall() {
        return scope().frame;
    }

    /** Whether the innermost call frame has returned. */
    public boolean returning() {
        CallFrame frame = scope().frame;
        return frame != null && frame.returned();
    }

    public int callDepth() {
        return scopes.size() - 1;
    }

    /** Captures a copy of the scope stack, to resume this run later. */
    public Continuation suspend() {
        Scope[] copy = scopes.toArray(new Scope[0]);
        // Snapshots share each frame but drop pure memos, which would not hold once the run has
        // moved on.
        for (int i = 0; i < copy.length; i++) copy[i] = copy[i].snapshot();
        return new Continuation(copy);
    }

    /**
     * A copy of the run's scope stack, with the outputs its nodes had
     * published, taken by {@link #suspend}.
     */
    public final class Continuation {
        private final Scope[] captured;

        private Continuation(Scope[] captured) { this.captured = captured; }

        /** Whether the run can still be resumed. */
        public boolean live() {
            return !aborted && runtime.live();
        }

        /**
         * Runs {@code body} with the captured stack installed, then puts the
         * previous stack back.
         *
         * <p>No-op when the run has been aborted or the runtime is no longer
         * live.
         */
        public void resume(Runnable body) {
            if (body == null || aborted || !runtime.live()) return;
            // Invalidates every memo, including ones in the scopes installed below.
            epoch++;
            // Each resumption gets a fresh budget.
            executions = 0;
            pureEvaluations = 0;
            // The current stack is saved so the caller's state comes back after body finishes or
            // fails.
            Scope[] current = scopes.toArray(new Scope[0]);
            install(captured);
            try {
                body.run();
            } catch (Throwable th) {
                fail(null, th);
            } finally {
                install(current);
            }
        }

        private void install(Scope[] stack) {
            scopes.clear();
            // pop() takes the head, so pushing head-last restores the order
            for (int i = stack.length - 1; i >= 0; i--) scopes.push(stack[i]);
        }
    }

    // ---- variables --------------------------------------------------------

    public Object variable(String name) {
        // The read is noted before the null checks so a memo also depends on a variable that is
        // not set yet.
        noteVariable(name);
        if (variables == null || name == null) return null;
        return variables.get(name);
    }

    /** Sets a variable; a null or empty name is ignored. */
    public void variable(String name, Object value) {
        if (name == null || name.isEmpty()) return;
        if (variables == null) variables = new LinkedHashMap<>();
        if (variableVersion == null) variableVersion = new LinkedHashMap<>();
        variables.put(name, value);
        // Each write bumps the version, so memos that read this name are recomputed.
        variableVersion.merge(name, 1, Integer::sum);
    }

    /** {@code true} the first time this run is asked about {@code key}, {@code false} after. */
    public boolean once(String key) {
        if (key == null) return false;
        if (said == null) said = new HashSet<>();
        // HashSet.add answers whether the key was new, which is the once-only answer.
        return said.add(key);
    }

    public boolean hasVariable(String name) {
        noteVariable(name);
        return variables != null && name != null && variables.containsKey(name);
    }

    public Map<String, Object> variables() {
        return variables == null ? Collections.emptyMap() : Collections.unmodifiableMap(variables);
    }

    public int depth() {
        return depth;
    }

    public int maxDepth() {
        return maxDepth;
    }

    public boolean aborted() {
        return aborted;
    }

    /**
     * Stops this run, logging the reason when one is given. Does nothing when
     * the run is already stopped.
     */
    public void abort(String reason) {
        if (aborted) return;
        aborted = true;
        if (reason != null && !reason.isEmpty())
            runtime.log("warn", "[" + origin + "] run stopped: " + reason);
    }

    // ---- prefixed logging ---------------------------------------------------------

    /**
     * The address of a node inside this run, in the format every log line the
     * interpreter writes from inside a run uses.
     */
    public String describe(CompiledNode node) {
        if (node == null) return "[" + origin + "]";
        return "[" + origin + "] " + node.id + " " + node.type;
    }

    /** Stops the run and logs the failure; only the first failure is logged. */
    private void fail(CompiledNode node, Throwable th) {
        // Later failures after an abort are silent, so the log shows the cause, not its
        // consequences.
        if (aborted) return;
        aborted = true;
        runtime.log("error", describe(node) + " failed, stopping this run", th);
    }

    private Scope scope() {
        return scopes.peek();
    }

    /** The nodes and variables a value read, with the version of each at the time. */
    private static final class Deps {
        final Map<CompiledNode, Integer> nodes = new IdentityHashMap<>();
        final Map<String, Integer> vars = new LinkedHashMap<>();
    }

    /** A pure node's cached outputs, valid while what it read is unchanged. */
    private record Memo(int epoch, Deps deps, Pins pins) {}

    /** One call frame's working set. */
    private static final class Scope {
        final Map<CompiledNode, Pins> outputs = new IdentityHashMap<>();
        final Map<CompiledNode, Memo> pure = new IdentityHashMap<>();
        final CallFrame frame;

        Scope(CallFrame frame) {
            this.frame = frame;
        }

        /**
         * A copy sharing the frame and the outputs published so far, but none
         * of the cached pure results.
         */
        Scope snapshot() {
            Scope copy = new Scope(frame);
            copy.outputs.putAll(outputs);
            return copy;
        }
    }
}

package app.velnefen.core.graph;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Node type -> handler. A graph using a type without a handler is a hard
 * compile error (see {@link CompileException}).
 *
 * Per-type traits recorded here: {@link #pure} marks a node as a pure function,
 * {@link #trigger} marks an entry point.
 */
public final class NodeRegistry {

    private final Map<String, PureHandler> pures = new HashMap<>();
    private final Map<String, FlowHandler> flows = new HashMap<>();
    private final Set<String> triggers = new HashSet<>();
    /** type -> the capability a device must provide for it to run. */
    private final Map<String, String> needs = new HashMap<>();

    /** Register a pure handler (no side effects). */
    public void pure(String type, PureHandler h) {
        String k = key(type);
        require(h != null, "handler for \"" + k + "\" is null");
        // A type is either pure or flow, never both; registering either one twice throws.
        require(!pures.containsKey(k) && !flows.containsKey(k), "node type \"" + k + "\" is already registered");
        // A type cannot be both pure and a trigger.
        require(!triggers.contains(k), "node type \"" + k + "\" is already registered as a trigger,"
                + " and an entry point cannot be pure: the kernel starts it, it never evaluates it");
        pures.put(k, h);
    }

    /** Register a pure handler that needs its run and node. */
    public void pure(String type, RunPureHandler h) {
        pure(type, (PureHandler) h);
    }

    /** Register a flow handler (runs in an exec chain). */
    public void flow(String type, FlowHandler h) {
        String k = key(type);
        require(h != null, "handler for \"" + k + "\" is null");
        require(!pures.containsKey(k) && !flows.containsKey(k), "node type \"" + k + "\" is already registered");
        // A flow type may also be a trigger; the trigger set is not checked here.
        flows.put(k, h);
    }

    /** Mark a type as an entry-point trigger. */
    public void trigger(String type) {
        String k = key(type);
        // Registering the same type as a trigger twice is rejected.
        require(!triggers.contains(k), "node type \"" + k + "\" is already registered as a trigger");
        // The same collision, checked from this side.
        require(!pures.containsKey(k), "node type \"" + k + "\" is already registered as a pure node,"
                + " and a pure node cannot be an entry point: the kernel starts a trigger, it never evaluates it");
        triggers.add(k);
    }

    /** Name what a set of registered node types cannot run without. */
    public void needs(String requirement, String... types) {
        require(requirement != null && !requirement.isBlank(), "a requirement needs a name");
        for (String type : types) {
            String key = key(type);
            // A type must be registered before its need can be named, so needs() must come after
            // pure, flow or trigger.
            require(has(key), "node type \"" + key + "\" needs " + requirement + " but is not registered");
            // A later requirement for the same type replaces the earlier one.
            needs.put(key, requirement);
        }
    }

    /** The requirement {@link #needs} recorded for this type, or null when it has none. */
    public String needOf(String type) {
        return type == null ? null : needs.get(type);
    }

    /** Every requirement any node type declares, sorted. */
    public Set<String> requirements() {
        // A sorted copy, with duplicate requirements merged.
        return new TreeSet<>(needs.values());
    }

    public boolean has(String type) {
        if (type == null) return false;
        // A type registered only as a trigger counts as known even with no handler; it then
        // compiles with a null flow handler.
        return pures.containsKey(type) || flows.containsKey(type) || triggers.contains(type);
    }

    /** Whether the type is a registered trigger. */
    public boolean isTrigger(String type) {
        return type != null && triggers.contains(type);
    }

    /** Whether the type is a flow handler or a trigger. */
    public boolean isFlow(String type) {
        // Triggers count as flow nodes, so they are compiled with flow set.
        return type != null && (flows.containsKey(type) || triggers.contains(type));
    }

    /** @return every registered type. */
    public Set<String> types() {
        Set<String> all = new LinkedHashSet<>(pures.keySet());
        all.addAll(flows.keySet());
        all.addAll(triggers);
        return Collections.unmodifiableSet(all);
    }

    /** The trigger types, as an unmodifiable view of the registry's own set. */
    public Set<String> triggerTypes() {
        // A live view, so triggers registered later show up in it.
        return Collections.unmodifiableSet(triggers);
    }

    public int size() {
        return types().size();
    }

    /** @return the pure handler, or null if {@code type} is not a pure node. */
    PureHandler pureOf(String type) {
        return type == null ? null : pures.get(type);
    }

    /** @return the flow handler, or null if {@code type} is not a flow node. */
    FlowHandler flowOf(String type) {
        return type == null ? null : flows.get(type);
    }

    private static String key(String type) {
        // Blank types are rejected, but a type is not trimmed, so " a" and "a" are two distinct
        // types.
        require(type != null && !type.trim().isEmpty(), "node type must not be blank");
        return type;
    }

    private static void require(boolean ok, String msg) {
        if (!ok) {
            throw new IllegalStateException(msg);
        }
    }
}

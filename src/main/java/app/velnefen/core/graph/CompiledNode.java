package app.velnefen.core.graph;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One node, resolved for execution. */
public final class CompiledNode {

    /** Original id from graph.json, kept for error messages and warnings. */
    public final String id;
    /** The registered node type. */
    public final String type;

    /** Exec pins by slot, each holding its connected targets in connector order. */
    public final CompiledNode[][] execOutput;

    /** Data pins by slot. */
    public final Input[] inputs;

    /** Pin names by slot. Read only through {@link #pinName}. */
    private String[] pinNames = NO_NAMES;

    /** Settings, immutable. */
    public final Map<String, Object> data;

    /** True for flow handlers and triggers. */
    public final boolean flow;

    final boolean trigger;
    final PureHandler pure;
    final FlowHandler handler;

    /** A node folded into a wire: it produces a value inside the enclosing node's evaluation. */
    public final boolean inline;

    CompiledNode(String id, String type, int execOutCount, int dataCount, boolean flow,
                 boolean trigger, boolean inline, PureHandler pure, FlowHandler handler,
                 Map<String, Object> data) {
        this.id = id;
        this.type = type;
        // A negative count becomes zero, and every slot starts as the shared NOTHING array, so
        // execAt never hands back null.
        this.execOutput = new CompiledNode[Math.max(0, execOutCount)][];
        Arrays.fill(this.execOutput, NOTHING);
        // Input slots start null; the compiler fills every gap with Input.Empty after wiring.
        this.inputs = new Input[Math.max(0, dataCount)];
        this.inline = inline;
        this.flow = flow;
        this.trigger = trigger;
        this.pure = pure;
        this.handler = handler;
        // Settings are copied and kept in their key order; none at all share the immutable empty
        // map.
        this.data = data == null || data.isEmpty() ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    /** Shared empty target list for unconnected exec pins. Never mutate it. */
    static final CompiledNode[] NOTHING = new CompiledNode[0];

    /** Name the data pins in slot order; a missing or null name reads as empty. */
    void namePins(List<String> names) {
        // With no names or no pins, the shared empty array stays, and pinName answers "" for every
        // index.
        if (names == null || names.isEmpty() || inputs.length == 0) {
            return;
        }
        String[] out = new String[inputs.length];
        Arrays.fill(out, "");
        // Names past the pin count are ignored; pins past the name list keep "". For example,
        // three pins and names [a, null] give [a, "", ""].
        for (int i = 0; i < out.length && i < names.size(); i++) {
            String n = names.get(i);
            out[i] = n == null ? "" : n;
        }
        this.pinNames = out;
    }

    private static final String[] NO_NAMES = new String[0];

    /** The name of this data pin, or empty when it has none. */
    public String pinName(int index) {
        return index < 0 || index >= pinNames.length ? "" : pinNames[index];
    }

    void wireExec(int pin, CompiledNode[] targets) {
        // The targets array is stored as given, so the caller must not change it afterwards.
        execOutput[pin] = targets == null ? NOTHING : targets;
    }

    void wireInput(int index, Input input) {
        // The index is not range-checked: the compiler checks the slot before it calls.
        inputs[index] = input == null ? Input.Empty.INSTANCE : input;
    }

    /** @return whether this node is an entry point. */
    public boolean isTrigger() {
        return trigger;
    }

    public int execCount() {
        return execOutput.length;
    }

    public int inputCount() {
        return inputs.length;
    }

    /** @return a setting by the key graph.json gave it, or null when it was never set. */
    public Object data(String key) {
        return key == null ? null : data.get(key);
    }

    /** @return the targets wired to exec pin {@code index}, or an empty array. */
    public CompiledNode[] execAt(int index) {
        // Out-of-range indexes, negative ones included, read as no targets instead of throwing.
        return index < 0 || index >= execOutput.length ? NOTHING : execOutput[index];
    }

    @Override
    public String toString() {
        return id + " " + type;
    }
}

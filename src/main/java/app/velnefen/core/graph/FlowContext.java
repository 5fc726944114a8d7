package app.velnefen.core.graph;

/**
 * What a flow handler sees while it runs: its pins, this node's settings and the
 * run it belongs to. A handler computes, emits values and chooses where to follow next.
 */
public final class FlowContext {

    public final Run run;
    public final CompiledNode node;
    /** Values from the data pins, aligned by index. */
    public final Pins inputs;

    FlowContext(Run run, CompiledNode node, Pins inputs) {
        this.run = run;
        this.node = node;
        this.inputs = inputs == null ? Pins.EMPTY : inputs;
    }

    /** @return data input pin {@code index}. */
    public Object input(int index) {
        return inputs.get(index);
    }

    /** @return how many input values the handler was given. */
    public int inputCount() {
        return inputs.size();
    }

    /** @return one of this node's settings by key, or null. */
    public Object setting(String key) {
        return node.data(key);
    }

    /** @return how many exec pins the node has. */
    public int execPins() {
        return node.execOutput.length;
    }

    /** Follow every wired exec pin with these values. */
    public void emit(Pins values) {
        // Values are published before following, so the downstream nodes read them.
        publish(values);
        followAll();
    }

    /** Follow every wired exec pin, values already published selectively. */
    public void emit() {
        followAll();
    }

    /** Follow exec pin {@code execOut} with these values (if-node style branching). */
    public void emitTo(int execOut, Pins values) {
        publish(values);
        follow(execOut);
    }

    /** Store values on this node's data pins without following anything. */
    public void publish(Pins values) {
        // Null values publish nothing, but the follow that comes after still runs.
        if (values != null) {
            run.publish(node, values);
        }
    }

    /** Follow exec pin {@code execOut} with the values from {@link #publish}. */
    public void follow(int execOut) {
        run.follow(node, execOut);
    }

    /** Follow every exec pin with the values from {@link #publish}. */
    public void followAll() {
        run.followAll(node);
    }

    /** @return the runtime this run belongs to. */
    public Runtime runtime() {
        return run.runtime;
    }

    /** Write a line to the runtime log, prefixed with this node's description. */
    public void log(String level, String message) {
        // Each log line is prefixed with the run's description of this node, so lines can be
        // traced back to the node that wrote them.
        run.runtime.log(level, run.describe(node) + " " + message);
    }
}

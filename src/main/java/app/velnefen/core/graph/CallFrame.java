package app.velnefen.core.graph;

/** A call as it executes: the actual arguments, and, once the callee has run, the actual result. */
public final class CallFrame {

    /** Which function is being called. */
    public final String functionId;
    /** The subgraph node that asked for the call, or null for a call started outside one. */
    public final CompiledNode callSite;
    /** The values the call was made with. */
    public final Pins arguments;

    /**
     * Starts as the shared empty pins, so a caller reading the result of a frame that never
     * returned gets an empty set rather than null.
     */
    private Pins result = Pins.EMPTY;
    private boolean returned;
    private boolean completed;

    /**
     * A null id becomes the empty string and null arguments become empty pins, so toString and
     * callers never see null there; callSite alone may stay null.
     */
    public CallFrame(String functionId, CompiledNode callSite, Pins arguments) {
        this.functionId = functionId == null ? "" : functionId;
        this.callSite = callSite;
        this.arguments = arguments == null ? Pins.EMPTY : arguments;
    }

    /** What the callee handed back. Empty until a result has been set. */
    public Pins result() { return result; }

    /** The callee returned: hand back these values. */
    public void result(Pins pins) {
        this.result = pins == null ? Pins.EMPTY : pins;
        // Setting a result also marks an explicit return; complete() alone never sets this flag.
        this.returned = true;
    }

    /** Whether the callee explicitly returned, as opposed to simply running off the end. */
    public boolean returned() { return returned; }

    /** Mark the callee as finished running, with or without an explicit return. */
    public void complete() { this.completed = true; }

    /** Whether the callee has finished running at all. */
    public boolean completed() { return completed; }

    /**
     * A frame without a call site prints only "call" and the id.
     */
    @Override public String toString() { return "call " + functionId + (callSite == null ? "" : " from " + callSite); }
}

package app.velnefen.core.graph;

/** The handler of a flow node: it runs in an exec chain. */
@FunctionalInterface
public interface FlowHandler {
    /**
     * Called with the node's inputs already gathered; it moves the run forward only through the
     * context's emit or follow calls.
     */
    void run(FlowContext ctx);
}

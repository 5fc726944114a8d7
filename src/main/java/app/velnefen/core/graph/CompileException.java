package app.velnefen.core.graph;

/**
 * The graph could not be turned into runnable form. A node type this runtime has
 * no handler for is a hard error: the node is never silently skipped.
 */
public class CompileException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String nodeType;
    private final String nodeId;

    public CompileException(String message) {
        this(message, null, null);
    }

    /**
     * Type and id may be null, as the message-only constructor passes them.
     */
    public CompileException(String message, String nodeType, String nodeId) {
        super(message);
        this.nodeType = nodeType;
        this.nodeId = nodeId;
    }

    /**
     * The message names the type and node and points to requiresRuntime, since an unknown type
     * means the pack expects a runtime this one is not.
     */
    public static CompileException unknownType(String type, String nodeId) {
        return new CompileException("unknown node type \"" + type
                + "\" on node " + nodeId
                + ": this runtime has no handler for it, check pack.json requiresRuntime", type, nodeId);
    }

    public String nodeType() {
        return nodeType;
    }

    public String nodeId() {
        return nodeId;
    }
}

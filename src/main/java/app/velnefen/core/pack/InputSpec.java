package app.velnefen.core.pack;

import java.util.Map;

/**
 * Every input is exactly one of these four forms. An unbound input uses the shared Empty.INSTANCE
 * rather than being absent or null.
 */
public sealed interface InputSpec
        permits InputSpec.Cable, InputSpec.SubNode, InputSpec.Literal, InputSpec.Empty {

    /** A cable from another node's output. */
    record Cable(String nodeId, String output) implements InputSpec {}

    /** A value computed inline by a nested node. */
    record SubNode(String type, Map<String, InputSpec> inputs, Map<String, Object> data, String output)
            implements InputSpec {}

    /** A literal value. */
    record Literal(String value) implements InputSpec {}

    /** An input that is not bound. */
    record Empty() implements InputSpec {
        public static final Empty INSTANCE = new Empty();
    }
}

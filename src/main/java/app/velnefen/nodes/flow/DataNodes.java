package app.velnefen.nodes.flow;

import app.velnefen.core.graph.CompiledNode;
import app.velnefen.core.graph.Input;
import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.value.Values;

import java.util.List;

/**
 * The {@code core/data} family: a constant of each kind, and nothing more.
 *
 * <p>A Data node's value lives in its {@code "value"} field, or else in a literal wired
 * into pin 0.
 */
public final class DataNodes {

    /** {@code core/data/string}. */
    public static final String STRING = "core/data/string";

    /** {@code core/data/number}. */
    public static final String NUMBER = "core/data/number";

    /** {@code core/data/boolean}. */
    public static final String BOOLEAN = "core/data/boolean";

    /** The field holding the pinned constant. */
    public static final String FIELD_VALUE = "value";

    private DataNodes() {
    }

    /** Registers the three constants, each as a single pure handler. */
    public static void register(NodeRegistry registry) {
        // Each constant is a pure handler, so it has no exec pins and is evaluated whenever it is
        // read.
        registry.pure(STRING, (run, self, in) -> new Pins(Values.asString(constant(self, in))));
        registry.pure(NUMBER, (run, self, in) -> {
            double value = Values.asDouble(constant(self, in), 0);
            // A NaN or infinite constant becomes zero.
            return new Pins(Double.isFinite(value) ? value : 0);
        });
        // A missing or unreadable value gives false.
        registry.pure(BOOLEAN, (run, self, in) -> new Pins(Values.asBool(constant(self, in), false)));
    }

    /** Every Data node type this family registers. */
    public static List<String> types() {
        return List.of(STRING, NUMBER, BOOLEAN);
    }

    /**
     * The value a node is pinned to: the editor's literal if it has one, else a literal
     * wired into pin 0.
     */
    private static Object constant(CompiledNode self, Pins in) {
        // The editor field takes priority over pin 0. A field holding any non-null value, even an
        // empty string, hides the wired literal.
        Object field = self.data(FIELD_VALUE);
        if (field != null) {
            return field;
        }
        // Only a literal on pin 0 counts. A wired connection is not followed here, so such a node
        // gives null.
        if (self.inputCount() > 0
                && self.inputs[0] instanceof Input.Literal literal) {
            return literal.value();
        }
        return null;
    }
}

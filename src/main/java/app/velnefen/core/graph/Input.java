package app.velnefen.core.graph;

/** Compiled data-pin value source. */
public sealed interface Input {

    /** Read output pin {@code pinIndex} of {@code node}. */
    record Connection(CompiledNode node, int pinIndex) implements Input {
    }

    /** The constant typed into the pin. */
    record Literal(String value) implements Input {
    }

    /** Unconnected pin with no literal. */
    record Empty() implements Input {
        /**
         * A single shared instance, reused for every empty pin.
         */
        public static final Empty INSTANCE = new Empty();
    }
}

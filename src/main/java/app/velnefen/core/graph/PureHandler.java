package app.velnefen.core.graph;

/**
 * The code of a pure node: a value for each output pin from the values of its
 * inputs.
 *
 * @see FlowHandler for the nodes that follow exec wires
 */
@FunctionalInterface
public interface PureHandler {
    /**
     * Returning null is allowed; the run treats it as no outputs.
     */
    Pins apply(Pins inputs);
}

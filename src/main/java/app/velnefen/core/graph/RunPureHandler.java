package app.velnefen.core.graph;

/**
 * A pure node's code that needs the run and the node it is evaluated for.
 * The run calls the three-argument form; the one-argument form refuses.
 */
@FunctionalInterface
public interface RunPureHandler extends PureHandler {
    Pins apply(Run run, CompiledNode self, Pins inputs);

    @Override default Pins apply(Pins inputs) {
        // A RunPureHandler reached through plain PureHandler.apply fails loudly rather than
        // running without its run.
        throw new UnsupportedOperationException(
                "this pure node needs its run: call apply(run, node, inputs)");
    }
}

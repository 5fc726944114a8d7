/*
 * Registers numeric nodes. Each reads its inputs with Values.asDouble and returns its result
 * through num. num passes the result through finite, which replaces NaN and infinities with 0.0,
 * so every output is a finite double. Division and modulo handle a zero divisor before computing.
 * random draws from ThreadLocalRandom, so it keeps no shared generator state across threads.
 */
package app.velnefen.nodes.core;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.value.Values;

import java.util.concurrent.ThreadLocalRandom;

/** Pure numeric operations. Inputs are coerced by {@link Values} and results that are not finite read as zero. */
public final class MathNodes {
    private MathNodes() {}

    public static void register(NodeRegistry r) {
        r.pure("core/math/add",       in -> num(Values.asDouble(in.get(0)) + Values.asDouble(in.get(1))));
        r.pure("core/math/subtract",  in -> num(Values.asDouble(in.get(0)) - Values.asDouble(in.get(1))));
        r.pure("core/math/multiply",  in -> num(Values.asDouble(in.get(0)) * Values.asDouble(in.get(1))));
        // A zero divisor returns 0 immediately, so both 5/0 and 0/0 give 0.
        r.pure("core/math/divide",    in -> { double d = Values.asDouble(in.get(1)); return d == 0 ? num(0) : num(Values.asDouble(in.get(0)) / d); });
        r.pure("core/math/modulo",    in -> { double d = Values.asDouble(in.get(1)); return d == 0 ? num(0) : num(Values.asDouble(in.get(0)) % d); });
        r.pure("core/math/power",     in -> num(Math.pow(Values.asDouble(in.get(0)), Values.asDouble(in.get(1)))));
        r.pure("core/math/min",       in -> num(Math.min(Values.asDouble(in.get(0)), Values.asDouble(in.get(1)))));
        r.pure("core/math/max",       in -> num(Math.max(Values.asDouble(in.get(0)), Values.asDouble(in.get(1)))));
        r.pure("core/math/abs",       in -> num(Math.abs(Values.asDouble(in.get(0)))));
        // Negative inputs are raised to 0 first, so sqrt of -4 gives 0 instead of NaN.
        r.pure("core/math/sqrt",      in -> num(Math.sqrt(Math.max(0, Values.asDouble(in.get(0))))));
        r.pure("core/math/floor",     in -> num(Math.floor(Values.asDouble(in.get(0)))));
        r.pure("core/math/ceil",      in -> num(Math.ceil(Values.asDouble(in.get(0)))));
        // Halves round toward positive infinity: 2.5 gives 3, and -2.5 gives floor(-2.0) = -2.
        r.pure("core/math/round",     in -> num(Math.floor(Values.asDouble(in.get(0)) + 0.5)));
        // The formula is min(max(value, low), high). Value 5 with bounds 0 and 3 gives 3. If low
        // exceeds high, the result is always high.
        r.pure("core/math/clamp",     in -> num(Math.min(
                Math.max(Values.asDouble(in.get(0)), Values.asDouble(in.get(1))),
                Values.asDouble(in.get(2)))));
        r.pure("core/math/random",    in -> {
            // Missing bounds fall back to 0 and 1, giving the unit range.
            double low = Values.asDouble(in.get(0), 0), high = Values.asDouble(in.get(1), 1);
            if (low == high) return num(low);
            // nextDouble is in [0, 1), so low 2 and high 5 give a value in [2, 5). If high is
            // below low, the range simply runs downward.
            return num(low + ThreadLocalRandom.current().nextDouble() * (high - low));
        });
        r.pure("core/math/sin",       in -> num(Math.sin(Values.asDouble(in.get(0)))));
        r.pure("core/math/cos",       in -> num(Math.cos(Values.asDouble(in.get(0)))));
        r.pure("core/math/tan",       in -> num(Math.tan(Values.asDouble(in.get(0)))));
        r.pure("core/math/atan2",     in -> num(Math.atan2(Values.asDouble(in.get(0)), Values.asDouble(in.get(1)))));
        r.pure("core/math/degrees",   in -> num(Math.toDegrees(Values.asDouble(in.get(0)))));
        r.pure("core/math/radians",   in -> num(Math.toRadians(Values.asDouble(in.get(0)))));
    }

    private static Pins num(double v) { return Pins.of(finite(v)); }

    private static double finite(double v) { return Double.isFinite(v) ? v : 0.0; }
}

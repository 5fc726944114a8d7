package app.velnefen.core.graph;

import java.util.Arrays;

/**
 * A node's pin values, as an array addressed by pin index.
 *
 * <p>A pin nothing was written to holds {@code null}.
 */
public final class Pins {
    /** Shared pins of a node that has none. */
    public static final Pins EMPTY = new Pins();

    /** Pin values by index. */
    public final Object[] values;

    /** Pins that are the given values, in order. Null values are allowed. */
    public Pins(Object... values) {
        // The array is kept as given, not copied, so writes through values change these pins.
        this.values = values == null ? new Object[0] : values;
    }

    public static Pins of(Object... values) {
        return new Pins(values);
    }

    /** {@code size} pins, none written. */
    public static Pins sized(int size) {
        // A negative size gives zero pins rather than throwing.
        return new Pins(new Object[Math.max(0, size)]);
    }

    /**
     * One pin's value. {@code null} for a pin nothing was written to and for
     * an index out of range.
     */
    public Object get(int pin) {
        // Out-of-range reads answer null like an unwritten pin, so a caller cannot tell the two
        // apart.
        return pin < 0 || pin >= values.length ? null : values[pin];
    }

    /** How many pins there are. */
    public int size() {
        return values.length;
    }

    public boolean isEmpty() {
        return values.length == 0;
    }

    @Override public String toString() {
        return "Pins" + Arrays.toString(values);
    }
}

package app.velnefen.nodes.core;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.value.Values;

/** Equality and ordering across the loose value types that graph pins can carry. */
public final class CompareNodes {
    private CompareNodes() {}

    public static void register(NodeRegistry r) {
        r.pure("core/compare/equals",            in -> bool(equal(in.get(0), in.get(1))));
        r.pure("core/compare/not-equals",        in -> bool(!equal(in.get(0), in.get(1))));
        r.pure("core/compare/greater",           in -> bool(order(in.get(0), in.get(1)) > 0));
        r.pure("core/compare/greater-equals",    in -> bool(order(in.get(0), in.get(1)) >= 0));
        r.pure("core/compare/less",              in -> bool(order(in.get(0), in.get(1)) < 0));
        r.pure("core/compare/less-equals",       in -> bool(order(in.get(0), in.get(1)) <= 0));
    }

    /** Numbers compare as numbers, booleans as truth values, domain objects by equals and everything else as text. */
    static boolean equal(Object left, Object right) {
        if (left == right) return true;
        // With one side null, both are compared as text, so null equals whatever asString renders
        // for null.
        if (left == null || right == null) return Values.asString(left).equals(Values.asString(right));
        // Numbers compare by double value, so 1 and 1.0 are equal across numeric types.
        if (Values.isNumber(left) && Values.isNumber(right)) return Values.asDouble(left) == Values.asDouble(right);
        // Once either side is a Boolean, both sides are read as truth values, so true equals a
        // non-zero number.
        if (left instanceof Boolean || right instanceof Boolean) return LogicNodes.truthy(left) == LogicNodes.truthy(right);
        /* Domain objects compare with equals rather than by their text rendering. */
        if (isDomainObject(left) && isDomainObject(right)) return left.equals(right);
        return Values.asString(left).equals(Values.asString(right));
    }

    private static int order(Object left, Object right) {
        boolean leftNumber = Values.isNumber(left), rightNumber = Values.isNumber(right);
        if (leftNumber && rightNumber) return Double.compare(Values.asDouble(left), Values.asDouble(right));
        // A blank pin compared against a number counts as 0.
        if (leftNumber && Values.isBlank(right)) return Double.compare(Values.asDouble(left), 0.0);
        if (rightNumber && Values.isBlank(left)) return Double.compare(0.0, Values.asDouble(right));
        // Mixed or non-numeric values order by String.compareTo, so "10" sorts before "9".
        return Values.asString(left).compareTo(Values.asString(right));
    }

    private static boolean isDomainObject(Object v) {
        // java.time values (Instant, LocalDate, ...) are domain objects too: they
        // compare by value, not by their toString rendering.
        return v != null && !(v instanceof CharSequence) && !(v instanceof Number) && !(v instanceof Boolean);
    }

    private static Pins bool(boolean v) { return Pins.of(v); }
}

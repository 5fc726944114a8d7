package app.velnefen.core.value;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Coercions for the loosely typed values graph pins carry.
 *
 * <p>Literal pins reach the handlers as text, so every coercion reads numeric and
 * boolean text as well as numbers and booleans. Null reads as "", as 0, as false and
 * as an empty list or object; input a coercion cannot read gives its default.
 */
public final class Values {

    /** Plain decimal text: digits with an optional sign, fraction and exponent. */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    private Values() {
    }

    // ---- text ---------------------------------------------------------------

    /**
     * The value as text: null is "", a whole number has no ".0", and the items of a
     * list or object are rendered the same way.
     */
    public static String asString(Object value) {
        if (value == null) return "";
        if (value instanceof CharSequence text) return text.toString();
        // Float widens to double here, so 2.5f reads as "2.5", while 1e15 and above keep Double's
        // own form, like "1.0E15".
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            // Whole numbers below 1e15 print as longs, so 3.0 reads as "3".
            return Double.isFinite(number) && number == Math.rint(number) && Math.abs(number) < 1e15
                    ? Long.toString((long) number) : value.toString();
        }
        if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>(list.size());
            for (Object item : list) items.add(asString(item));
            return "[" + String.join(", ", items) + "]";
        }
        if (value instanceof Map<?, ?> map) {
            List<String> entries = new ArrayList<>(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet())
                entries.add(asString(entry.getKey()) + "=" + asString(entry.getValue()));
            return "{" + String.join(", ", entries) + "}";
        }
        return String.valueOf(value);
    }

    /** {@link #asString(Object)}, or {@code def} when the value is null. */
    public static String asString(Object value, String def) {
        // Only null takes def; an empty string stays "".
        return value == null ? def : asString(value);
    }

    /** Whether the value is null or text of nothing but whitespace. */
    public static boolean isBlank(Object value) {
        // Only text can be blank; an empty list, an empty map or 0 is not.
        return value == null || value instanceof CharSequence text && text.toString().trim().isEmpty();
    }

    // ---- numbers --------------------------------------------------------------

    /** Whether the value is a number or text that reads as one; booleans are not numbers. */
    public static boolean isNumber(Object value) {
        if (value instanceof Number) return true;
        // Text is trimmed before matching, so " 12 " is a number, while "NaN", "Infinity", "." and
        // hex text are not, since the pattern takes only digits.
        return value instanceof CharSequence text && NUMBER.matcher(text.toString().trim()).matches();
    }

    /** The value as a number, 0 when it is not one. */
    public static double asDouble(Object value) {
        return asDouble(value, 0);
    }

    /** The value as a number, {@code def} when it is null, blank or not a number. */
    public static double asDouble(Object value, double def) {
        // A Number is taken as it is, so a NaN or infinite Double comes back rather than def.
        if (value instanceof Number number) return number.doubleValue();
        if (!isNumber(value)) return def;
        // Only text matching NUMBER gets here, so parsing does not throw; a huge exponent such as
        // "1e999" gives infinity.
        return Double.parseDouble(value.toString().trim());
    }

    /** {@link #asInt(Object, int)} with 0 as the default. */
    public static int asInt(Object value) {
        return asInt(value, 0);
    }

    /** The value as a whole number, truncated toward zero; {@code def} when it is not a number. */
    public static int asInt(Object value, int def) {
        // NaN marks unreadable input, and it gives def below along with infinities. Example: "3.9"
        // gives 3 and "-3.9" gives -3.
        double number = asDouble(value, Double.NaN);
        // Past the int range the cast holds at the nearest bound.
        return Double.isFinite(number) ? (int) number : def;
    }

    /** {@link #asLong(Object, long)} with 0 as the default. */
    public static long asLong(Object value) {
        return asLong(value, 0);
    }

    /** The value as a whole number, truncated toward zero; {@code def} when it is not a number. */
    public static long asLong(Object value, long def) {
        double number = asDouble(value, Double.NaN);
        return Double.isFinite(number) ? (long) number : def;
    }

    /** The value as a float; {@code def} when it is not a number. */
    public static float asFloat(Object value, float def) {
        double number = asDouble(value, Double.NaN);
        // A finite double past the float range becomes an infinite float.
        return Double.isFinite(number) ? (float) number : def;
    }

    // ---- truth ------------------------------------------------------------------

    /** {@link #asBool(Object, boolean)} with false as the default. */
    public static boolean asBool(Object value) {
        return asBool(value, false);
    }

    /**
     * The value as a truth value: a boolean as itself, a number as true when not zero,
     * and text "true", "yes", "on" or "false", "no", "off" in any case, or numeric text.
     * Anything else, blank text included, gives {@code def}.
     */
    public static boolean asBool(Object value, boolean def) {
        if (value instanceof Boolean truth) return truth;
        if (isNumber(value)) {
            double number = asDouble(value);
            // A NaN Double passes isNumber, so it gives def instead of counting as not zero.
            // Example: "0.0" is false and "2" is true.
            return Double.isNaN(number) ? def : number != 0;
        }
        if (!(value instanceof CharSequence text)) return def;
        // Locale.ROOT keeps the case folding the same whatever the default locale is.
        return switch (text.toString().trim().toLowerCase(Locale.ROOT)) {
            case "true", "yes", "on" -> true;
            case "false", "no", "off" -> false;
            default -> def;
        };
    }

    // ---- collections ------------------------------------------------------------

    /**
     * The value as a list: a list as itself, any other collection or array as its items,
     * null and blank text as an empty list, and anything else as a list of that one value.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object value) {
        // Blank text such as "  " gives a new empty list, not a list of one blank item.
        if (isBlank(value)) return new ArrayList<>();
        // The list itself is returned, not a copy, so changes through the result reach the
        // caller's list.
        if (value instanceof List<?> list) return (List<Object>) list;
        List<Object> out = new ArrayList<>();
        if (value instanceof Iterable<?> items) {
            for (Object item : items) out.add(item);
        } else if (value.getClass().isArray()) {
            // Array.get boxes primitive items, so an int[] gives a list of Integer.
            for (int i = 0; i < Array.getLength(value); i++) out.add(Array.get(value, i));
        } else {
            out.add(value);
        }
        return out;
    }

    /** {@link #asList} with every item as text; a null item reads as "". */
    public static List<String> asStringList(Object value) {
        List<Object> items = asList(value);
        List<String> out = new ArrayList<>(items.size());
        for (Object item : items) out.add(asString(item));
        return out;
    }

    /** The value as an object with text keys in their order, or an empty one when it is not a map. */
    public static Map<String, Object> asMap(Object value) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (!(value instanceof Map<?, ?> map)) return out;
        // Keys become text, so the keys 1 and "1" share one entry and the later value wins; a null
        // key becomes "".
        for (Map.Entry<?, ?> entry : map.entrySet()) out.put(asString(entry.getKey()), entry.getValue());
        return out;
    }

    // ---- misc -----------------------------------------------------------------------

    /** The first value that is not null, or null when all are. */
    public static Object firstNonNull(Object... values) {
        // A null array, as from firstNonNull((Object[]) null), gives null instead of throwing.
        if (values == null) return null;
        for (Object value : values) if (value != null) return value;
        return null;
    }

    /** The value as a log line names it: "nothing" for null, text in quotes, anything else as text. */
    public static String describe(Object value) {
        if (value == null) return "nothing";
        if (value instanceof CharSequence text) return "\"" + text + "\"";
        return asString(value);
    }
}

/*
 * Describes one configuration key of a pack and turns raw values into its type. fromEntity reads
 * an entity's raw fields, Type.of maps a loose type name onto one of four types, and the
 * constructor normalizes blanks and coerces the default once into fallback. read later converts
 * stored values by the same type, but returns null for a poor fit instead of a default.
 */
package app.velnefen.core.pack;

import app.velnefen.core.value.Values;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One typed key in a pack's configuration.<br>
 * <br>
 * {@code fallback} is the {@code default} value coerced to the key's type.
 * Keys with {@code operator} unset are author only.
 * */
public final class ConfigKey {

    public enum Type {
        STRING,
        NUMBER,
        /** @see Values#asBool(Object) */
        BOOLEAN,
        /** @see Values#asStringList(Object) */
        LIST;

        /**
         * Unknown or null names fall back to STRING, so "int" and " Float " become NUMBER while
         * "text" or a typo becomes STRING.
         */
        static Type of(String raw) {
            if (raw == null) {
                return STRING;
            }
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "number", "int", "integer", "double", "float" -> NUMBER;
                case "boolean", "bool", "flag" -> BOOLEAN;
                case "list", "array" -> LIST;
                default -> STRING;
            };
        }
    }

    public final String key;
    public final Type type;
    public final Object fallback;
    public final String description;
    public final boolean operator;

    public ConfigKey(String key, Type type, Object fallback, String description, boolean operator) {
        this.key = key == null ? "" : key.trim();
        this.type = type == null ? Type.STRING : type;
        // Uses this.type, which is already defaulted, so a null type still coerces as STRING.
        this.fallback = coerce(this.type, fallback);
        this.description = description == null ? "" : description.trim();
        this.operator = operator;
    }

    /** Builds a key description from its raw entity fields; missing type is treated as string. */
    public static ConfigKey fromEntity(String id, Map<String, Object> fields) {
        Map<String, Object> f = fields == null ? Map.of() : fields;
        Type type = Type.of(Values.asString(f.get("type")));
        Object def = Values.firstNonNull(f.get("default"), f.get("value"));
        // An absent operator field leaves the key visible to operators; only a value that
        // Values.asBool reads as false makes it author only.
        Object operator = f.get("operator");
        return new ConfigKey(
                id,
                type,
                def,
                Values.asString(f.get("description")),
                operator == null || Values.asBool(operator));
    }

    /**
     * Reads a stored value <i>as</i> this key's type, or null when {@code raw} is null or does not fit it.
     */
    public Object read(Object raw) {
        if (raw == null) {
            return null;
        }
        return switch (type) {
            case STRING -> Values.asString(raw);
            case NUMBER -> {
                String s = Values.asString(raw).trim();
                if (raw instanceof Number n) {
                    yield n.doubleValue();
                }
                // Strings are parsed after trimming, so " 2.5 " gives 2.5 and "abc" gives null;
                // Double.parseDouble also accepts forms such as "NaN" and "Infinity".
                try {
                    yield Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    yield null;
                }
            }
            case BOOLEAN -> {
                if (raw instanceof Boolean b) {
                    yield b;
                }
                // Only these six words are understood, in any case, so "YES" gives true but "1"
                // gives null.
                String s = Values.asString(raw).trim().toLowerCase(Locale.ROOT);
                if (s.equals("true") || s.equals("yes") || s.equals("on")) {
                    yield true;
                }
                if (s.equals("false") || s.equals("no") || s.equals("off")) {
                    yield false;
                }
                yield null;
            }
            case LIST -> Values.asList(raw);
        };
    }

    private static Object coerce(Type type, Object value) {
        return switch (type) {
            case STRING -> Values.asString(value);
            // 0.0 is passed as the default, so a key without a default gets 0.0.
            case NUMBER -> Values.asDouble(value, 0.0);
            case BOOLEAN -> Values.asBool(value);
            // List.copyOf makes the fallback unmodifiable and throws NullPointerException if the
            // list holds a null.
            case LIST -> List.copyOf(Values.asStringList(value));
        };
    }

    @Override
    public String toString() {
        // For example, "ConfigKey[speed number, author only]" for a non-operator number key.
        return "ConfigKey[" + key + " " + type.name().toLowerCase(Locale.ROOT) + (operator ? "" : ", author only") + "]";
    }
}

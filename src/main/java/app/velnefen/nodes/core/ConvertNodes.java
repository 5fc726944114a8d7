/*
 * Registers value conversions and two JSON nodes. to-json first passes its input through plain.
 * That step writes whole doubles as longs, turns non-finite doubles into null, and rebuilds maps
 * with string keys and iterables as lists before Gson serializes the result. from-json parses with
 * JsonParser and rebuilds the tree through value into LinkedHashMap, ArrayList, Boolean, Double or
 * String. It emits a success flag as a second pin. Errors in either JSON node become "" or (null,
 * false) rather than propagating.
 */
package app.velnefen.nodes.core;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.value.Values;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** String conversion and JSON compatibility for ordered maps, lists and primitives. */
public final class ConvertNodes {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private ConvertNodes() {}

    public static void register(NodeRegistry r) {
        r.pure("core/convert/to-number", in -> {
            double n = Values.asDouble(in.get(0), 0.0);
            // NaN and infinities become 0.0, so downstream math never receives a non-finite value
            // from this node.
            return Pins.of(Double.isFinite(n) ? n : 0.0);
        });
        r.pure("core/convert/to-string", in -> Pins.of(Values.asString(in.get(0))));
        r.pure("core/convert/to-boolean", in -> Pins.of(LogicNodes.truthy(in.get(0))));
        json(r);
    }

    private static void json(NodeRegistry r) {
        r.pure("core/convert/to-json", in -> {
            try {
                return Pins.of(GSON.toJson(plain(in.get(0))));
            } catch (RuntimeException unsupported) {
                return Pins.of("");
            }
        });
        r.pure("core/convert/from-json", in -> {
            String raw = Values.asString(in.get(0)).trim();
            // Blank or whitespace-only text is reported as a failure without calling the parser.
            if (raw.isEmpty()) return Pins.of(null, Boolean.FALSE);
            try {
                return Pins.of(value(JsonParser.parseString(raw)), Boolean.TRUE);
            } catch (RuntimeException malformed) {
                return Pins.of(null, Boolean.FALSE);
            }
        });
    }

    private static Object plain(Object value) {
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (!Double.isFinite(number)) return null;
            // A whole number is written as a long, so 3.0 serializes as 3 while 2.5 stays 2.5. The
            // 1e15 bound keeps the value well inside the range where every whole double converts
            // to a long exactly.
            return number == Math.rint(number) && Math.abs(number) < 1e15 ? (long) number : value;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            // Keys go through String.valueOf, so an integer key 1 becomes "1". The LinkedHashMap
            // keeps the source map's iteration order.
            for (Map.Entry<?, ?> entry : map.entrySet()) out.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            return out;
        }
        if (value instanceof Iterable<?> items) {
            List<Object> out = new ArrayList<>();
            for (Object item : items) out.add(plain(item));
            return out;
        }
        return value;
    }

    private static Object value(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonObject()) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                out.put(field.getKey(), value(field.getValue()));
            }
            return out;
        }
        if (element.isJsonArray()) {
            List<Object> out = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) out.add(value(item));
            return out;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        // Every JSON number comes back as a double, so 3 parses to 3.0. to-json writes it back as
        // 3.
        if (primitive.isNumber()) return primitive.getAsDouble();
        return primitive.getAsString();
    }
}

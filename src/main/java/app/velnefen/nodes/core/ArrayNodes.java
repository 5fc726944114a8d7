/*
 * Registers pure list nodes, each of which reads its input pins by position and coerces the first
 * pin with Values.asList. Results go back through Pins.of as a single output. Lookups that miss
 * return null, and index searches that miss return -1.0, so neither case throws. Sizes and indexes
 * are emitted as doubles. The contains and index-of nodes share CompareNodes.equal, so two numbers
 * match by numeric value.
 */
package app.velnefen.nodes.core;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.value.Values;

import java.util.ArrayList;
import java.util.List;

/** List operations. These edit a copy of the incoming list instead of touching shared variable state. */
public final class ArrayNodes {
    private ArrayNodes() {}

    public static void register(NodeRegistry r) {
        // The count is cast to double so it matches the numeric pins the other nodes here produce.
        r.pure("core/array/length", in -> Pins.of((double) Values.asList(in.get(0)).size()));
        r.pure("core/array/get", in -> {
            List<Object> list = Values.asList(in.get(0));
            // Values.asInt is given 0 as its fallback. An index outside 0..size-1, such as 3 on a
            // three-item list, yields null rather than an exception.
            int idx = Values.asInt(in.get(1), 0);
            return Pins.of(idx >= 0 && idx < list.size() ? list.get(idx) : null);
        });
        r.pure("core/array/first", in -> {
            List<Object> list = Values.asList(in.get(0));
            return Pins.of(list.isEmpty() ? null : list.get(0));
        });
        r.pure("core/array/last", in -> {
            List<Object> list = Values.asList(in.get(0));
            return Pins.of(list.isEmpty() ? null : list.get(list.size() - 1));
        });

        r.pure("core/array/contains", in -> {
            List<Object> list = Values.asList(in.get(0));
            Object needle = in.get(1);
            // The scan stops at the first item that CompareNodes.equal accepts. A list holding 2.0
            // therefore matches a needle of 2.
            for (Object item : list) if (CompareNodes.equal(item, needle)) return Pins.of(Boolean.TRUE);
            return Pins.of(Boolean.FALSE);
        });

        // Build a list from every connected item input. Missing optional inputs are ignored.
        r.pure("core/array/make", in -> {
            // in.size() is only an upper bound on the capacity, because null inputs are skipped.
            // Inputs (a, null, b) give [a, b].
            List<Object> out = new ArrayList<>(in.size());
            for (int i = 0; i < in.size(); i++) {
                Object v = in.get(i);
                if (v != null) out.add(v);
            }
            return Pins.of(out);
        });

        r.pure("core/array/append", in -> {
            List<Object> out = new ArrayList<>(Values.asList(in.get(0)));
            // Unlike make, append adds the second input even when it is null.
            out.add(in.get(1));
            return Pins.of(out);
        });

        r.pure("core/array/concat", in -> {
            List<Object> out = new ArrayList<>(Values.asList(in.get(0)));
            out.addAll(Values.asList(in.get(1)));
            return Pins.of(out);
        });

        r.pure("core/array/index-of", in -> {
            List<Object> list = Values.asList(in.get(0));
            Object needle = in.get(1);
            // Returns the first matching position as a double, for example 1.0 for needle b in [a,
            // b, b].
            for (int i = 0; i < list.size(); i++) if (CompareNodes.equal(list.get(i), needle)) return Pins.of((double) i);
            return Pins.of(-1.0);
        });

        r.pure("core/array/remove-at", in -> {
            List<Object> out = new ArrayList<>(Values.asList(in.get(0)));
            // The fallback -1 fails the range check, so an unreadable index returns the unchanged
            // copy.
            int idx = Values.asInt(in.get(1), -1);
            if (idx >= 0 && idx < out.size()) out.remove(idx);
            return Pins.of(out);
        });

        r.pure("core/array/join", in -> {
            List<Object> list = Values.asList(in.get(0));
            String sep = Values.asString(in.get(1));
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                // The separator goes before every item except the first, so [a, b, c] with ","
                // gives "a,b,c". An empty list gives "".
                if (i > 0) builder.append(sep);
                builder.append(Values.asString(list.get(i)));
            }
            return Pins.of(builder.toString());
        });
    }
}

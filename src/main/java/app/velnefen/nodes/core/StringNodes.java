/*
 * Registers text nodes. Each coerces its inputs with Values.asString and emits a String through
 * text, or a number or boolean through Pins.of. substring clamps and orders its bounds so it never
 * throws. split matches its separator literally, not as a regular expression, and keeps empty
 * pieces.
 */
package app.velnefen.nodes.core;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.value.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Text operations. All positions are counted in characters, matching {@code String#substring}. */
public final class StringNodes {
    private StringNodes() {}

    public static void register(NodeRegistry r) {
        r.pure("core/string/concat",        in -> text(Values.asString(in.get(0)) + Values.asString(in.get(1))));
        r.pure("core/string/length",        in -> Pins.of((double) Values.asString(in.get(0)).length()));
        // Locale.ROOT makes case mapping independent of the default locale.
        r.pure("core/string/uppercase",     in -> text(Values.asString(in.get(0)).toUpperCase(Locale.ROOT)));
        r.pure("core/string/lowercase",     in -> text(Values.asString(in.get(0)).toLowerCase(Locale.ROOT)));
        r.pure("core/string/trim",          in -> text(Values.asString(in.get(0)).trim()));
        r.pure("core/string/contains",      in -> Pins.of(Values.asString(in.get(0)).contains(Values.asString(in.get(1)))));

        r.pure("core/string/replace", in -> {
            String src = Values.asString(in.get(0));
            String needle = Values.asString(in.get(1));
            // An empty needle returns the source unchanged. String.replace would otherwise insert
            // the replacement between every character.
            if (needle.isEmpty()) return text(src);
            return text(src.replace(needle, Values.asString(in.get(2))));
        });

        r.pure("core/string/substring", in -> {
            String s = Values.asString(in.get(0));
            int n = s.length();
            int from = clamp(Values.asInt(in.get(1), 0), n);
            // A blank end means the end of the text. Reversed bounds are swapped: "hello" with 4
            // and 1 becomes from 1 to 4, giving "ell".
            int to = Values.isBlank(in.get(2)) ? n : clamp(Values.asInt(in.get(2), n), n);
            if (from > to) { int t = from; from = to; to = t; }
            return text(s.substring(from, to));
        });

        r.pure("core/string/split", in -> {
            String value = Values.asString(in.get(0));
            String separator = Values.asString(in.get(1));
            return Pins.of(split(value, separator));
        });
    }

    private static List<String> split(String value, String separator) {
        List<String> out = new ArrayList<>();
        if (separator.isEmpty()) { // An empty separator yields one item per character.
            for (int i = 0; i < value.length(); i++) out.add(String.valueOf(value.charAt(i)));
            return out;
        }
        int from = 0;
        // Each piece between matches is added, and the remainder is added after the loop. "a,,b"
        // with "," gives [a, "", b], "a," gives [a, ""], and text without the separator gives a
        // single item.
        for (int to; (to = value.indexOf(separator, from)) >= 0; from = to + separator.length()) {
            out.add(value.substring(from, to));
        }
        out.add(value.substring(from));
        return out;
    }

    /**
     * Out-of-range positions are pulled into 0..n: -3 becomes 0, and 10 on five characters becomes
     * 5.
     */
    private static int clamp(int v, int n) { return v < 0 ? 0 : Math.min(v, n); }

    private static Pins text(String s) { return Pins.of(s); }
}

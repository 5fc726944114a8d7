package app.velnefen.nodes.core;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.value.Values;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Locale;
import java.util.function.LongSupplier;

/**
 * The {@code core/time} family: reading the clock and formatting human durations.
 *
 * <p><b>Duration syntax</b> ({@code core/time/duration}) is deliberately small: a sequence
 * of {@code <number><unit>} terms, summed — {@code 1h30m}, {@code 45s}, {@code 2d}.
 * Units are {@code d h m s}. A number without a unit at the end counts as seconds.
 */
public final class TimeNodes {

    private TimeNodes() {
    }

    /** Registers every {@code core/time} node against system time. */
    public static void register(NodeRegistry registry) {
        register(registry, System::currentTimeMillis);
    }

    /**
     * Registers every {@code core/time} node against an injected clock. The clock is how
     * a test pins "now" and asserts on an exact duration.
     */
    public static void register(NodeRegistry registry, LongSupplier clock) {
        // A null clock falls back to system time, so every handler below can call now without a
        // null check.
        LongSupplier now = clock == null ? System::currentTimeMillis : clock;

        registry.pure("core/time/now", in -> {
            long millis = now.getAsLong();
            LocalDateTime at = local(millis);
            // Pin order is epoch millis, epoch seconds, local date, hour, minute. floorDiv keeps
            // seconds correct before 1970: -1500 ms gives -2, not -1.
            return Pins.of(
                    (double) millis,
                    (double) Math.floorDiv(millis, 1000L),
                    date(at),
                    (double) at.getHour(),
                    (double) at.getMinute());
        });

        registry.pure("core/time/since", in -> {
            long since = (long) Values.asDouble(in.get(0), 0);
            // A start time in the future gives zero elapsed, never a negative duration.
            long elapsed = Math.max(0L, now.getAsLong() - since);
            return Pins.of((double) elapsed, (double) (elapsed / 1000L), human(elapsed));
        });

        registry.pure("core/time/duration", in -> {
            String text = Values.asString(in.get(0));
            long millis = duration(text);
            // duration() signals bad text with -1, so pin 1 is false and pin 0 is zero rather than
            // a negative number.
            if (millis < 0L) {
                return Pins.of(0.0, false);
            }
            return Pins.of((double) millis, true);
        });

        registry.pure("core/time/format", in -> {
            long millis = (long) Values.asDouble(in.get(0), 0);
            String pattern = Values.asString(in.get(1)).trim();
            // Zero, or an input that does not read as a number, means "now", so the epoch instant
            // itself can never be formatted.
            if (millis == 0) {
                millis = now.getAsLong();
            }
            return Pins.of(format(local(millis), pattern.isEmpty() ? "yyyy-MM-dd HH:mm" : pattern));
        });
    }

    private static LocalDateTime local(long millis) {
        // Uses the machine's default zone, so the same millis give different hours on hosts in
        // different zones.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    private static String date(LocalDateTime at) {
        return "%s-%s-%s".formatted(pad4(at.getYear()), pad2(at.getMonthValue()), pad2(at.getDayOfMonth()));
    }

    /**
     * {@code "3h 20m"}, {@code "5m 4s"}, {@code "45s"} — at most two units, biggest first.
     */
    static String human(long millis) {
        // Integer division drops the remainder at each step: 3,725,000 ms is 3725 s, then 62 m,
        // then 1 h, which prints "1h 2m" and loses the 5 s.
        long seconds = millis / 1000L;
        if (seconds < 60L) {
            return seconds + "s";
        }
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + "m " + (seconds % 60L) + "s";
        }
        long hours = minutes / 60L;
        if (hours < 24L) {
            return hours + "h " + (minutes % 60L) + "m";
        }
        long days = hours / 24L;
        return days + "d " + (hours % 24L) + "h";
    }

    /**
     * {@code 1h30m}, {@code 45s}, {@code 2d} → milliseconds, or {@code -1} when the text is
     * not a duration. Units repeat freely and sum, so {@code 1h1h} is two hours.
     */
    static long duration(String raw) {
        // Whitespace is removed before parsing, so "1h 30m" reads the same as "1h30m". ROOT
        // lowercasing keeps "1H" valid in any locale.
        String text = raw == null ? "" : raw.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            return -1L;
        }
        double total = 0;
        int at = 0;
        while (at < text.length()) {
            int start = at;
            // Dots are accepted, so fractions work: "1.5h" is 5,400,000 ms. "1..2" reaches
            // parseDouble and fails there.
            while (at < text.length() && (Character.isDigit(text.charAt(at)) || text.charAt(at) == '.')) {
                at++;
            }
            // A unit with no number in front of it, such as "h" or "1hm", makes the whole text
            // invalid.
            if (at == start) {
                return -1L;
            }
            double count;
            try {
                count = Double.parseDouble(text.substring(start, at));
            } catch (NumberFormatException e) {
                return -1L;
            }
            if (at == text.length()) {
                // A trailing number without a unit counts as seconds.
                total += count * 1000.0;
                break;
            }
            // Only the first letter after a number is read, so "1min" fails on 'i' after taking 1
            // m.
            long unit = switch (text.charAt(at)) {
                case 's' -> 1000L;
                case 'm' -> 60_000L;
                case 'h' -> 3_600_000L;
                case 'd' -> 86_400_000L;
                default -> -1L;
            };
            if (unit < 0L) {
                return -1L;
            }
            total += count * unit;
            at++;
        }
        // The sum is kept as a double so fractions add up exactly, then rounded once at the end.
        return Math.round(total);
    }

    /** Formats with the tokens {@code yyyy MM dd HH mm ss}; everything else is copied as is. */
    static String format(LocalDateTime at, String pattern) {
        StringBuilder out = new StringBuilder(pattern.length() + 8);
        for (int i = 0; i < pattern.length(); ) {
            // Tokens are matched longest first at each position. "MM" is checked before "mm", so
            // case picks month or minute, and a lone "y" is copied as text.
            if (pattern.startsWith("yyyy", i)) {
                out.append(pad4(at.getYear()));
                i += 4;
            } else if (pattern.startsWith("MM", i)) {
                out.append(pad2(at.getMonthValue()));
                i += 2;
            } else if (pattern.startsWith("dd", i)) {
                out.append(pad2(at.getDayOfMonth()));
                i += 2;
            } else if (pattern.startsWith("HH", i)) {
                out.append(pad2(at.getHour()));
                i += 2;
            } else if (pattern.startsWith("mm", i)) {
                out.append(pad2(at.getMinute()));
                i += 2;
            } else if (pattern.startsWith("ss", i)) {
                out.append(pad2(at.getSecond()));
                i += 2;
            } else {
                out.append(pattern.charAt(i));
                i++;
            }
        }
        return out.toString();
    }

    private static String pad2(int value) {
        return value < 10 ? "0" + value : Integer.toString(value);
    }

    private static String pad4(int value) {
        // Negative years and years of four or more digits are printed as they are. Only 0 to 999
        // are zero-padded.
        if (value >= 1000 || value < 0) {
            return Integer.toString(value);
        }
        String text = Integer.toString(value);
        return "0".repeat(4 - text.length()) + text;
    }
}

package app.velnefen.plugin;

import app.velnefen.core.value.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The arguments a pack declared on a command: how they are parsed into typed
 * values and which suggestions they offer.
 *
 * The declared types are player, int, number, boolean, choice and greedy; any
 * other type is passed through as the raw string.
 */
public final class CommandArgs {

    /** One declared argument, as it will appear in the command's usage line. */
    public record Spec(String name, String type, boolean required, List<String> choices) {
        /** {@code <name>} for a required argument, {@code [name]} for an optional one. */
        String placeholder() { return required ? "<" + name + ">" : "[" + name + "]"; }
    }

    /** The argument list of a command that declared none. */
    public static final CommandArgs NONE = new CommandArgs(List.of());

    private final List<Spec> specs;

    private CommandArgs(List<Spec> specs) { this.specs = List.copyOf(specs); }

    /** True when the command declared no arguments. */
    public boolean isEmpty() { return specs.isEmpty(); }

    /** Parses the panel's declared argument list. Malformed entries are skipped. */
    public static CommandArgs of(List<Object> raw) {
        if (raw == null || raw.isEmpty()) return NONE;
        List<Spec> specs = new ArrayList<>();
        for (Object entry : raw) {
            if (!(entry instanceof Map<?, ?> m)) continue;
            String name = Values.asString(m.get("name")).trim();
            String type = Values.asString(m.get("type")).trim().toLowerCase(Locale.ROOT);
            if (name.isEmpty() || type.isEmpty()) continue;
            List<String> choices = new ArrayList<>();
            if (m.get("choices") instanceof List<?> list) {
                for (Object choice : list) {
                    String c = Values.asString(choice).trim();
                    if (!c.isEmpty()) choices.add(c);
                }
            }
            // Only an explicit false makes an argument optional; a missing or non-boolean
            // "required" counts as required.
            specs.add(new Spec(name, type, !Boolean.FALSE.equals(m.get("required")), List.copyOf(choices)));
        }
        // Returning the shared NONE when every entry was malformed keeps isEmpty true for such
        // commands.
        return specs.isEmpty() ? NONE : new CommandArgs(specs);
    }

    /** Usage line for a label: {@code /label <name> [other]}. */
    public String usage(String label) {
        StringBuilder out = new StringBuilder("/").append(label);
        for (Spec spec : specs) out.append(' ').append(spec.placeholder());
        return out.toString();
    }

    /** A parse either holds typed values in declaration order, or one reason to show the sender. */
    public sealed interface Result {
        record Ok(List<Object> values) implements Result {}
        record Bad(String reason) implements Result {}
    }

    /** Parses arguments without a viewer. See {@link #parse(String[], Player)}. */
    public Result parse(String[] args) { return parse(args, null); }

    /**
     * Converts raw argument strings into typed values. Missing optional
     * arguments become null. "greedy" joins the rest of the line and ends the
     * parse.
     *
     * {@code viewer} limits player resolution to players the sender can see: a
     * hidden player parses as if absent. With no viewer every player is visible.
     */
    public Result parse(String[] args, Player viewer) {
        List<Object> values = new ArrayList<>(specs.size());
        for (int i = 0; i < specs.size(); i++) {
            Spec spec = specs.get(i);
            if (spec.type().equals("greedy")) {
                // Greedy takes everything from its position on, so any spec declared after it is
                // never parsed or filled.
                String rest = i < args.length ? String.join(" ", Arrays.copyOfRange(args, i, args.length)) : "";
                if (rest.isEmpty() && spec.required()) return missing(spec);
                values.add(rest);
                return new Result.Ok(values);
            }
            // An empty string argument counts as absent, just like a missing one.
            if (i >= args.length || args[i].isEmpty()) {
                if (spec.required()) return missing(spec);
                values.add(null);
                continue;
            }
            Object converted = convert(spec, args[i], viewer);
            // Every converter signals a rejected value with null, which is why a raw null can
            // never be a parsed value.
            if (converted == null) return new Result.Bad(reasonFor(spec, args[i]));
            values.add(converted);
        }
        return new Result.Ok(values);
    }

    private static Result missing(Spec spec) {
        return new Result.Bad(spec.name() + " is missing");
    }

    private String reasonFor(Spec spec, String given) {
        return switch (spec.type()) {
            case "int" -> spec.name() + " has to be a whole number, not \"" + given + "\"";
            case "number" -> spec.name() + " has to be a number, not \"" + given + "\"";
            case "boolean" -> spec.name() + " has to be true or false, not \"" + given + "\"";
            case "player" -> "there is nobody online called \"" + given + "\"";
            case "choice" -> spec.name() + " has to be one of " + String.join(", ", spec.choices());
            default -> spec.name() + " is not valid";
        };
    }

    private static Object convert(Spec spec, String given, Player viewer) {
        return switch (spec.type()) {
            case "int" -> {
                // Whole numbers are delivered as double, so "5" parses to 5.0; values beyond about
                // 2^53 lose precision.
                try { yield (double) Long.parseLong(given); }
                catch (NumberFormatException notANumber) { yield null; }
            }
            case "number" -> {
                try {
                    double parsed = Double.parseDouble(given);
                    // NaN and Infinity parse under Double.parseDouble but are refused here.
                    yield Double.isFinite(parsed) ? Double.valueOf(parsed) : null;
                } catch (NumberFormatException notANumber) { yield null; }
            }
            case "boolean" -> given.equalsIgnoreCase("true") ? Boolean.TRUE
                    : given.equalsIgnoreCase("false") ? Boolean.FALSE : null;
            case "player" -> {
                Player exact = Bukkit.getPlayerExact(given);
                // An exact match that the viewer cannot see fails outright instead of falling back
                // to the case-insensitive scan.
                if (exact != null) yield visible(viewer, exact) ? exact : null;
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (online.getName().equalsIgnoreCase(given) && visible(viewer, online)) yield online;
                }
                yield null;
            }
            case "choice" -> {
                for (String choice : spec.choices()) {
                    // The declared spelling is returned, so "RED" typed against choice "red"
                    // yields "red".
                    if (choice.equalsIgnoreCase(given)) yield choice;
                }
                yield null;
            }
            // Unknown types pass the raw string through unchanged.
            default -> given;
        };
    }

    /** Suggestions for the argument being typed now, with no viewer. See {@link #suggest(String[], Player)}. */
    public List<String> suggest(String[] args) { return suggest(args, null); }

    /**
     * Suggestions for the argument being typed now. Only "player", "boolean", and
     * "choice" suggest anything.
     * Honors the sender's visibility like {@link #parse(String[], Player)}.
     */
    public List<String> suggest(String[] args, Player viewer) {
        if (specs.isEmpty() || args.length == 0) return List.of();
        // The last array element is the argument being typed; past the declared specs there is
        // nothing to suggest.
        int index = args.length - 1;
        if (index >= specs.size()) return List.of();
        String typed = args[index].toLowerCase(Locale.ROOT);
        List<String> candidates = new ArrayList<>();
        Spec spec = specs.get(index);
        switch (spec.type()) {
            case "player" -> {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (visible(viewer, online)) candidates.add(online.getName());
                }
            }
            case "choice" -> candidates.addAll(spec.choices());
            case "boolean" -> Collections.addAll(candidates, "true", "false");
            default -> { return List.of(); }
        }
        List<String> matching = new ArrayList<>();
        for (String candidate : candidates) {
            // Matching is a case-insensitive prefix test, and an empty typed string matches every
            // candidate.
            if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) matching.add(candidate);
        }
        return matching;
    }

    /** Whether the viewer can see the target; no viewer sees everyone. */
    private static boolean visible(Player viewer, Player target) {
        // Viewers always see themselves, even where canSee would say otherwise.
        return viewer == null || viewer.equals(target) || viewer.canSee(target);
    }
}

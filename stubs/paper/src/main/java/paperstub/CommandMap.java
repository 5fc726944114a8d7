// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/** The commands plugins registered through the COMMANDS lifecycle event, by label. */
final class CommandMap {
    record Entry(PluginContext owner, BasicCommand command) {
    }

    private record Source(CommandSender getSender) implements CommandSourceStack {
    }

    private final StubServer server;
    private final Map<String, Entry> labels = new LinkedHashMap<>();

    CommandMap(StubServer server) {
        this.server = server;
    }

    synchronized void clear() { labels.clear(); }

    synchronized void forget(PluginContext owner) { labels.values().removeIf(e -> e.owner == owner); }

    synchronized Entry entry(String label) { return labels.get(label.toLowerCase(Locale.ROOT)); }

    /** The registrar one plugin is handed. */
    Commands registrar(PluginContext owner) {
        return (label, description, aliases, command) -> register(owner, label, description, aliases, command);
    }

    /**
     * The description is accepted but never kept, whereas Paper keeps it as the command's help
     * text.
     */
    private synchronized Set<String> register(PluginContext owner, String label, String description,
                                              Collection<String> aliases, BasicCommand command) {
        if (label == null || label.isBlank() || label.contains(" ")) throw new IllegalArgumentException("invalid label \"" + label + "\"");
        if (command == null) throw new IllegalArgumentException("command must not be null");
        String namespace = owner.meta.getName().toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        names.add(label.toLowerCase(Locale.ROOT));
        for (String alias : aliases) names.add(alias.toLowerCase(Locale.ROOT));
        Entry entry = new Entry(owner, command);
        Set<String> taken = new LinkedHashSet<>();
        for (String name : names) {
            labels.put(namespace + ":" + name, entry);
            taken.add(namespace + ":" + name);
            if (labels.putIfAbsent(name, entry) == null) taken.add(name);
        }
        return taken;
    }

    /** Runs a command line (with or without its slash) for a sender; false when no usable command answers it. */
    boolean dispatch(CommandSender sender, String line) {
        String input = strip(line).stripTrailing();
        int space = input.indexOf(' ');
        String label = space < 0 ? input : input.substring(0, space);
        String rest = space < 0 ? "" : input.substring(space + 1);
        Entry entry = input.isEmpty() ? null : entry(label);
        if (entry == null || !entry.command.canUse(sender)) {
            // Only this one line is sent, whereas the server follows it with a second line showing
            // the input with the failing point marked.
            sender.sendMessage(Component.text("Unknown or incomplete command, see below for error: /" + input));
            return false;
        }
        try {
            entry.command.execute(new Source(sender), rest.isEmpty() ? new String[0] : rest.split(" "));
        } catch (RuntimeException failure) {
            server.getLogger().log(Level.SEVERE, "Command exception: /" + input, failure);
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command"));
        }
        return true;
    }

    /** Suggestions for a partial line: labels while the first word is typed, then the command's own. */
    List<String> complete(CommandSender sender, String line) {
        String input = strip(line);
        int space = input.indexOf(' ');
        List<String> out = new ArrayList<>();
        if (space < 0) {
            Map<String, Entry> all;
            synchronized (this) {
                all = new LinkedHashMap<>(labels);
            }
            String typed = input.toLowerCase(Locale.ROOT);
            all.forEach((name, entry) -> {
                if (name.startsWith(typed) && entry.command.canUse(sender)) out.add(name);
            });
            out.sort(null);
            return out;
        }
        Entry entry = entry(input.substring(0, space));
        if (entry == null || !entry.command.canUse(sender)) return out;
        out.addAll(entry.command.suggest(new Source(sender), input.substring(space + 1).split(" ", -1)));
        return out;
    }

    private static String strip(String line) {
        String input = line == null ? "" : line.stripLeading();
        return input.startsWith("/") ? input.substring(1) : input;
    }
}

package app.velnefen.plugin;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Registers the admin command and the pack commands with the server's command
 * registry, through {@link Commands} in a {@link LifecycleEvents#COMMANDS}
 * handler.
 */
public final class CommandBridge {

    /** The admin command the plugin owns, and the only one a pack may not take. */
    public static final String ADMIN = "velnefen";

    private final VelneFenPlugin plugin;
    private final Logger log;
    /** Every label this plugin registered with the server. */
    private final Set<String> registered = new LinkedHashSet<>();

    public CommandBridge(VelneFenPlugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /** Hooks the commands lifecycle event, which registers the admin and pack commands each time it fires. */
    public void install() {
        // The handler runs on every commands event, so labels accumulate in registered across
        // reloads and are never removed.
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands commands = event.registrar();
            registerAdmin(commands);
            int count = registerPacks(commands);
            log.info("registered " + count + " pack command(s) with the server ("
                    + event.cause().name().toLowerCase(Locale.ROOT) + ")");
        });
    }

    /** Pack command labels in the live registry that were not registered with the server. */
    public List<String> pending() {
        List<String> missing = new ArrayList<>();
        for (String label : plugin.registry().commandLabels()) {
            if (!registered.contains(label)) missing.add(label);
        }
        return missing;
    }

    /** A read-only view of the labels this plugin registered. */
    public Set<String> registered() { return Collections.unmodifiableSet(registered); }

    private void registerAdmin(Commands commands) {
        try {
            // The returned set holds the labels the server actually gave this command, which may
            // lack the requested one when another plugin owns it.
            Set<String> taken = commands.register(ADMIN, "VelneFen: reload and inspect the loaded packs",
                    List.of(), new AdminCommand(plugin));
            registered.addAll(taken);
        } catch (RuntimeException failure) {
            log.severe("could not register /" + ADMIN + ": " + failure);
        }
    }

    private int registerPacks(Commands commands) {
        PackRegistry registry = plugin.registry();
        int count = 0;
        for (String label : registry.commandLabels()) {
            // The reserved admin label is skipped before lookup, so a pack can never replace the
            // admin command.
            if (ADMIN.equals(label)) {
                log.warning("a pack tried to define /" + ADMIN + ", which is reserved: ignored");
                continue;
            }
            LoadedEntity entity = registry.command(label);
            if (entity == null) continue;
            try {
                Set<String> taken = commands.register(
                        label, entity.description(), aliasesOf(entity, label), new PackCommand(plugin::registry, label));
                registered.addAll(taken);
                // A label missing from the taken set means only the namespaced or alias forms were
                // granted; the command still counts as registered.
                if (!taken.contains(label)) {
                    log.warning("/" + label + " from " + entity.qualifiedId()
                            + " is already owned by another plugin: it answers to "
                            + String.join(", /", taken) + " instead");
                }
                count++;
            } catch (RuntimeException failure) {
                log.warning("could not register /" + label + " from " + entity.qualifiedId() + ": " + failure);
            }
        }
        return count;
    }

    /**
     * A pack's aliases, lower-cased. A namespaced label gets none; empty
     * aliases, aliases with spaces, the label itself and the admin command are
     * dropped.
     */
    private Collection<String> aliasesOf(LoadedEntity entity, String label) {
        // A namespaced label such as "pack:cmd" gets no aliases at all.
        if (label.indexOf(':') >= 0) return List.of();
        Set<String> aliases = new LinkedHashSet<>();
        for (Object raw : entity.entity.list("aliases")) {
            if (raw == null) continue;
            String alias = String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
            // An alias equal to the label or to the admin command is dropped so it cannot collide
            // with either.
            if (alias.isEmpty() || alias.indexOf(' ') >= 0 || alias.equals(label) || ADMIN.equals(alias)) continue;
            aliases.add(alias);
        }
        return aliases;
    }
}

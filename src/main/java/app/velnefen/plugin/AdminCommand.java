/*
 * Implements the /velnefen admin command on Paper: execute reads the first argument as a
 * subcommand and hands the rest to one private handler, while suggest offers completions from the
 * same sources those handlers read. The list, info, config and give handlers read the pack
 * registry, the per-pack config store and the item service directly. The link and pull handlers
 * run their network work on the scheduler's async context, and they write config or reload only
 * through onServerThread on the global context. Both share one pull slot on the plugin, taken with
 * beginPull. Their failure paths release it with endPull, and finish releases it in its finally
 * block.
 */
package app.velnefen.plugin;

import app.velnefen.core.pack.ConfigKey;
import app.velnefen.core.value.Values;
import app.velnefen.link.LinkSettings;
import app.velnefen.link.PackPuller;
import app.velnefen.link.PairingClient;
import app.velnefen.platform.ItemService;
import app.velnefen.platform.Text;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The plugin's one command: /velnefen [reload|list|info|give|config|pull|link].
 * Permission velnefen.admin.
 */
public final class AdminCommand implements BasicCommand {

    /**
     * The node permission() reports to Paper for the whole command, so every subcommand shares one
     * permission.
     */
    public static final String PERMISSION = "velnefen.admin";

    /** The largest amount /velnefen give hands over at once. */
    private static final int MAX_GIVE = 64;

    /**
     * The order here is the order suggest offers subcommands in, since startingWith keeps the
     * candidates' order; an empty prefix returns all seven.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("link", "pull", "reload", "list", "info", "give", "config");

    private final VelneFenPlugin plugin;

    public AdminCommand(VelneFenPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String permission() {
        return PERMISSION;
    }

    /**
     * Dispatches on the first argument; subcommands that need more arguments print their usage and
     * return before calling the handler, and anything unrecognised, including no argument at all,
     * prints the help.
     */
    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // An empty argument list maps to the empty string, which no case matches, so a bare
        // /velnefen falls to help; subcommands are matched case-insensitively with the root
        // locale so the result does not depend on the server's language.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> reload(sender);
            case "list" -> list(sender);
            case "info" -> {
                if (args.length < 2) {
                    sender.sendMessage(Text.of("&cUsage: /velnefen info <pack>"));
                    return;
                }
                info(sender, args[1]);
            }
            case "give" -> {
                if (args.length < 3) {
                    sender.sendMessage(Text.of(
                            "&cUsage: /velnefen give <player> <item> [amount]"));
                    sender.sendMessage(Text.of(
                            "&7The item is a vanilla material (&fdiamond_sword&7) or one a "
                                    + "loaded pack defines (&fdemo:magic_sword&7)."));
                    return;
                }
                // The amount is optional and defaults to the text "1", so give parses and
                // range-checks it the same way whether typed or not: give p diamond_sword calls
                // give with who p, reference diamond_sword and amount "1".
                give(sender, args[1], args[2], args.length < 4 ? "1" : args[3]);
            }
            case "config" -> {
                if (args.length < 2) {
                    sender.sendMessage(Text.of("&cUsage: /velnefen config <pack>"));
                    return;
                }
                config(sender, args[1]);
            }
            // A missing project alias is passed as null, which pull reads as every linked project.
            case "pull" -> pull(sender, args.length < 2 ? null : args[1]);
            case "link" -> {
                if (args.length < 2) {
                    sender.sendMessage(Text.of(
                            "&cUsage: /velnefen link <code> [panel address]"));
                    sender.sendMessage(Text.of(
                            "&7The code is on the project's page in the panel, under "
                                    + "&fConnect server&7."));
                    return;
                }
                // A missing panel address is passed as null, and link then uses the plugin's
                // default panel instead of normalising one.
                link(sender, args[1], args.length < 3 ? null : args[2]);
            }
            default -> help(sender);
        }
    }

    @Override
    public List<String> suggest(CommandSourceStack source, String[] args) {
        // While the first word is still being typed, complete it against the subcommand names;
        // with no arguments yet the prefix is empty and all seven match.
        if (args.length <= 1) {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            return startingWith(SUBCOMMANDS, prefix);
        }
        // Pack ids are read from the registry at the moment of completion, so packs added by a
        // reload show up straight away.
        if (args.length == 2 && ("info".equalsIgnoreCase(args[0])
                || "config".equalsIgnoreCase(args[0]))) {
            List<String> ids = new ArrayList<>();
            for (LoadedPack pack : plugin.registry().packs()) ids.add(pack.id());
            return startingWith(ids, args[1].toLowerCase(Locale.ROOT));
        }
        // pull completes against the aliases in the current link settings, the same names pull
        // lists when an alias is not found.
        if (args.length == 2 && "pull".equalsIgnoreCase(args[0])) {
            List<String> aliases = new ArrayList<>();
            for (LinkSettings.Project project : plugin.link().projects) {
                aliases.add(project.alias());
            }
            return startingWith(aliases, args[1].toLowerCase(Locale.ROOT));
        }
        // give completes the player from those online and, in the third position, the item from
        // the registry's item references; a fourth argument, the amount, gets no suggestions.
        if ("give".equalsIgnoreCase(args[0])) {
            if (args.length == 2) {
                List<String> names = new ArrayList<>();
                for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
                return startingWith(names, args[1].toLowerCase(Locale.ROOT));
            }
            if (args.length == 3) {
                return startingWith(new ArrayList<>(plugin.registry().itemReferences()),
                        args[2].toLowerCase(Locale.ROOT));
            }
        }
        // Any other position, such as a third argument to info, completes to nothing.
        return List.of();
    }

    // -------------------------------------------------------------------- help

    private void help(CommandSender sender) {
        // The first line carries the plugin version from its metadata, so the help screen also
        // tells which version is running.
        sender.sendMessage(Text.of("&b&lVelneFen &7" + plugin.getPluginMeta().getVersion()));
        sender.sendMessage(Text.of("&7/velnefen link <code> "
                + "&8- &fconnect this server to a project with a code from the panel"));
        sender.sendMessage(Text.of("&7/velnefen pull [project] "
                + "&8- &ffetch the linked projects from the panel"));
        sender.sendMessage(Text.of("&7/velnefen reload &8- &freload the config and every pack"));
        sender.sendMessage(Text.of("&7/velnefen list &8- &fthe loaded packs"));
        sender.sendMessage(Text.of("&7/velnefen info <pack> &8- &fwhat is inside one"));
        sender.sendMessage(Text.of("&7/velnefen give <player> <item> [amount] "
                + "&8- &fhand over an item a pack defines"));
        sender.sendMessage(Text.of("&7/velnefen config <pack> "
                + "&8- &fits settings, and where each value comes from"));
    }

    // ------------------------------------------------------------------ reload

    private void reload(CommandSender sender) {
        // Timed with nanoTime, which measures elapsed time and does not jump with the wall clock;
        // integer division truncates, so 2,700,000 ns shows as 2 ms.
        long started = System.nanoTime();
        // plugin.reload returns the new registry, which reportLoad summarises directly.
        PackRegistry loaded = plugin.reload();
        long millis = (System.nanoTime() - started) / 1_000_000;
        sender.sendMessage(Text.of("&aReloaded in &f" + millis + "&a ms."));
        reportLoad(sender, loaded);
    }

    /** The summary a load leaves behind. Shared by reload and the pull report. */
    private void reportLoad(CommandSender sender, PackRegistry loaded) {
        // The loaded figure is entities() minus failures(): with 12 entities and 2 failures it
        // reports 10, followed by one red line per failure and then one yellow line per warning.
        int entities = loaded.entities().size();
        List<LoadedEntity> failures = loaded.failures();

        sender.sendMessage(Text.of("&a" + Plural.of(loaded.size(), "pack", "packs")
                + ", &f" + Plural.of(entities - failures.size(), "entity", "entities") + "&a loaded."));
        for (LoadedEntity failed : failures) {
            sender.sendMessage(Text.of("&c  " + failed.qualifiedId() + " &7" + failed.failure));
        }
        for (String warning : loaded.warnings()) {
            sender.sendMessage(Text.of("&e  " + warning));
        }
        // Pending commands are listed after the pack summary, with the reason they cannot be added
        // until a full reload or restart.
        List<String> pending = plugin.commands().pending();
        if (!pending.isEmpty()) {
            sender.sendMessage(Text.of("&e" + pending.size()
                    + " command(s) are defined but not registered with the server: &f"
                    + String.join(", ", pending)));
            sender.sendMessage(Text.of("&7Brigadier only accepts new commands while its "
                    + "lifecycle event is running. Run &f/minecraft:reload&7 or restart to add them."));
        }
    }

    // -------------------------------------------------------------------- link

    /**
     * Redeems a one-time code against the panel, writes the answer into
     * config.yml, and pulls what it linked: the whole loop without
     * leaving the server console.
     *
     * <p>The exchange runs on the scheduler's async context because it blocks;
     * the config write happens back on the server thread.
     */
    private void link(CommandSender sender, String code, String panelArg) {
        // Check the address the operator typed before anything is sent to it.
        List<String> problems = new ArrayList<>();
        // Without an address the plugin's default panel is used as is; a typed one is trimmed and
        // normalised, and normalizeServer adds anything it rejects to problems.
        String panel = panelArg == null
                ? plugin.defaultPanel()
                : LinkSettings.normalizeServer(panelArg.trim(), problems);
        // Any problem stops the command before the pull slot is taken, so there is nothing to
        // release.
        if (!problems.isEmpty()) {
            for (String problem : problems) {
                sender.sendMessage(Text.of("&c" + problem));
            }
            return;
        }

        // The cross-panel guard below only applies when the server already has both an address and
        // at least one project, so a fresh server or an empty project list accepts any panel.
        LinkSettings current = plugin.link();

        // One server, one panel: a code from another panel would move every
        // linked project there.
        if (!current.server.isEmpty() && !current.projects.isEmpty()
                && !panel.equalsIgnoreCase(current.server)) {
            sender.sendMessage(Text.of("&cThis server is linked to &f" + current.server
                    + "&c, and a code from &f" + panel + "&c would move every "
                    + "linked project there."));
            sender.sendMessage(Text.of("&7Use a code from that panel, or remove the "
                    + "link block from config.yml first if you are moving for good."));
            return;
        }
        // beginPull takes the single pull slot shared with /velnefen pull; after this, abandon,
        // install's write failure, onServerThread and finish are the places that call endPull.
        if (!plugin.beginPull()) {
            sender.sendMessage(Text.of("&eA pull is already running. Wait for it to finish."));
            return;
        }
        sender.sendMessage(Text.of("&7Redeeming &f" + PairingClient.display(code)
                + "&7 at &f" + panel + "&7..."));

        // The token already held for this panel is sent along, so a re-link adds
        // to it rather than replacing it.
        String heldToken = panel.equalsIgnoreCase(plugin.link().server)
                ? plugin.link().token : "";

        // claim blocks on the panel, so it runs off the server thread; a PairingException is shown
        // by its message, any other throwable by its string form, and both release the slot
        // through abandon.
        plugin.scheduler().runAsync(() -> {
            PairingClient.Paired paired;
            try {
                paired = plugin.pairing().claim(panel, code, plugin.identity().id(),
                        plugin.identity().name(), heldToken);
            } catch (PairingClient.PairingException refused) {
                abandon(sender, refused.getMessage());
                return;
            } catch (Throwable failure) {
                abandon(sender, String.valueOf(failure));
                return;
            }
            // Only a successful claim reaches install, which keeps the pull slot for the fetch
            // that follows.
            install(sender, panel, paired);
        });
    }

    /** The token is in hand: write it, then pull. Still inside the pull. */
    private void install(CommandSender sender, String panel, PairingClient.Paired paired) {
        // Writing config.yml happens on the global context; if that scheduling fails,
        // onServerThread releases the slot instead.
        onServerThread(() -> {
            LinkSettings.Project project;
            try {
                // writeLink returns the project entry it stored, and that entry's alias is what
                // the messages and the fetch use.
                project = plugin.writeLink(paired);
            } catch (Throwable failure) {
                sender.sendMessage(Text.of("&cThe project was linked on the panel, but "
                        + "this server could not write config.yml: &7" + failure));
                sender.sendMessage(Text.of("&7Nothing was lost: add the block by hand, "
                        + "or generate another code and try again."));
                // The claim already returned, so the slot is released here and no fetch is
                // attempted.
                plugin.endPull();
                return;
            }
            sender.sendMessage(Text.of("&aLinked &f" + paired.projectName() + "&a as &f"
                    + project.alias() + "&a."));
            // The token is a secret and now lives in config.yml.
            sender.sendMessage(Text.of(paired.reusedToken()
                    ? "&7Added to the token this server already had."
                    : "&7A token was written to &fconfig.yml&7: that file ends up in "
                    + "backups and screenshots."));
            // The fetch goes back to the async context because it blocks; finish then returns to
            // the server thread to report and reload, and is reached even when the fetch throws.
            plugin.scheduler().runAsync(() -> {
                PackPuller.Outcome outcome;
                try {
                    // The fetch goes to the panel the code was redeemed at; a throw becomes a
                    // FAILED outcome under the project's alias, so finish still runs and releases
                    // the slot.
                    outcome = plugin.puller().pull(panel, project);
                } catch (Throwable failure) {
                    outcome = new PackPuller.Outcome(project.alias(), PackPuller.Status.FAILED,
                            String.valueOf(failure));
                }
                finish(sender, List.of(outcome));
            });
        });
    }

    /** The exchange did not happen: tell whoever asked, and release the pull. */
    private void abandon(CommandSender sender, String why) {
        sender.sendMessage(Text.of("&c" + why));
        // Releasing here lets a new link or pull start straight away; no config was written and
        // nothing is reloaded.
        plugin.endPull();
    }

    /**
     * Runs the work on the scheduler's global context. If the plugin is disabled
     * or the work cannot be scheduled, the pull is released instead.
     */
    private void onServerThread(Runnable work) {
        // Work for a disabled plugin is dropped rather than scheduled, and only the slot is
        // released; the sender hears nothing more.
        if (!plugin.isEnabled()) {
            plugin.endPull();
            return;
        }
        try {
            plugin.scheduler().runGlobal(work);
        } catch (Throwable gone) {
            plugin.endPull();
        }
    }

    // -------------------------------------------------------------------- pull

    /**
     * Pulls one linked project, or all of them, on the scheduler's async context;
     * the report and the reload come back through {@link #finish}.
     */
    private void pull(CommandSender sender, String which) {
        LinkSettings link = plugin.link();
        // When configured() is false the pull stops before the slot is taken; explainMissingLink
        // tells a block that failed to parse apart from one that is absent.
        if (!link.configured()) {
            explainMissingLink(sender, link);
            return;
        }

        List<LinkSettings.Project> wanted;
        // With no alias every linked project is pulled in config order; with one, an unknown alias
        // lists the linked ones and returns.
        if (which == null) {
            wanted = link.projects;
        } else {
            LinkSettings.Project one = link.project(which);
            if (one == null) {
                sender.sendMessage(Text.of("&cNo linked project called \""
                        + which + "\"."));
                sender.sendMessage(Text.of("&7Linked: &f" + aliases(link)));
                return;
            }
            wanted = List.of(one);
        }

        if (!plugin.beginPull()) {
            sender.sendMessage(Text.of("&eA pull is already running. Wait for it to finish."));
            return;
        }
        sender.sendMessage(Text.of("&7Pulling &f" + wanted.size()
                + "&7 project(s) from &f" + link.server + "&7..."));

        // The address is read here on the calling thread and captured, so the whole async run uses
        // the panel this command saw.
        String server = link.server;
        plugin.scheduler().runAsync(() -> {
            List<PackPuller.Outcome> outcomes = new ArrayList<>();
            // The try wraps the whole loop: a throw from one project stops the rest, and a single
            // FAILED outcome with an empty alias follows the outcomes of those that finished.
            try {
                for (LinkSettings.Project project : wanted) {
                    outcomes.add(plugin.puller().pull(server, project));
                }
            } catch (Throwable failure) {
                // Projects already attempted keep their outcomes.
                outcomes.add(new PackPuller.Outcome("", PackPuller.Status.FAILED,
                        String.valueOf(failure)));
            }
            // finish moves the report to the server thread; the slot is released there, or by
            // onServerThread if scheduling fails.
            finish(sender, outcomes);
        });
    }

    /** Say what happened, then reload if anything changed. On the scheduler's
     *  global context. */
    private void finish(CommandSender sender, List<PackPuller.Outcome> outcomes) {
        // The report is a Runnable so onServerThread can drop it and release the slot when the
        // plugin is disabled.
        Runnable report = () -> {
            try {
                boolean changed = false;
                for (PackPuller.Outcome each : outcomes) {
                    // One updated outcome is enough to reload: with UNCHANGED then UPDATED,
                    // changed ends true and the registry reloads once after every line is sent.
                    changed |= each.updated();
                    // The switch expression has no default, so the compiler requires it to name
                    // every Status constant; a new status needs a line here.
                    sender.sendMessage(Text.of(switch (each.status()) {
                        case UPDATED -> "&a  " + each.alias() + " &7" + each.message();
                        case UNCHANGED -> "&7  " + each.alias() + " " + each.message();
                        case FAILED -> "&c  " + each.alias() + " &7" + each.message();
                    }));
                }
                if (!changed) {
                    // Nothing new was fetched, so there is nothing to reload.
                    sender.sendMessage(Text.of("&7Nothing changed, so nothing was reloaded."));
                    return;
                }
                // reportLoad then prints the same summary /velnefen reload does.
                reportLoad(sender, plugin.reload());
            } finally {
                // Released in finally so a throw from reload or from sending a message still frees
                // the slot.
                plugin.endPull();
            }
        };
        onServerThread(report);
    }

    private void explainMissingLink(CommandSender sender, LinkSettings link) {
        // Non-empty problems means the link block was read but not understood; only when there are
        // none is the sample block below printed.
        if (!link.problems.isEmpty()) {
            sender.sendMessage(Text.of("&cThe link block in config.yml was not understood:"));
            for (String problem : link.problems) {
                sender.sendMessage(Text.of("&c  " + problem));
            }
            sender.sendMessage(Text.of("&7Fix it and run &f/velnefen reload&7."));
            return;
        }
        sender.sendMessage(Text.of("&cThis server is not linked to a panel."));
        sender.sendMessage(Text.of("&7Add this to &fplugins/VelneFen/config.yml&7:"));
        sender.sendMessage(Text.of("&f  link:"));
        sender.sendMessage(Text.of("&f    server: https://panel.example"));
        sender.sendMessage(Text.of("&f    token: ${VELNEFEN_TOKEN}"));
        sender.sendMessage(Text.of("&f    projects:"));
        sender.sendMessage(Text.of(
                "&f      - id: <the project id, from its address in the panel>"));
        sender.sendMessage(Text.of("&f        alias: myproject"));
        sender.sendMessage(Text.of("&7Mint the token in the panel, on the project's page. "
                + "Then &f/velnefen reload&7 and pull."));
    }

    /**
     * Joins aliases in config order with commas; with no projects it returns an empty string.
     */
    private static String aliases(LinkSettings link) {
        List<String> names = new ArrayList<>();
        for (LinkSettings.Project project : link.projects) names.add(project.alias());
        return String.join(", ", names);
    }

    // ---------------------------------------------------------------- settings

    /**
     * Every setting a pack reads, and where the value it would get comes from.
     * The source is the point: it is how someone finds out why a value is what it
     * is, and which place to edit to change it.
     */
    private void config(CommandSender sender, String id) {
        // The registry lookup uses the id as typed; the config store is then keyed by pack.id(),
        // the registry's own form of it.
        LoadedPack pack = plugin.registry().pack(id);
        if (pack == null) {
            sender.sendMessage(Text.of("&cNo pack called \"" + id + "\". Try /velnefen list."));
            return;
        }
        ConfigStore.PackConfig config = plugin.configs().of(pack.id());
        // A pack with no config entry and one with an empty key list get the same reply.
        if (config == null || config.keys.isEmpty()) {
            sender.sendMessage(Text.of("&7" + pack.id() + " declares no settings."));
            return;
        }
        // The header names the per-pack file, lower-cased with the root locale: pack Demo shows
        // config/demo.yml.
        sender.sendMessage(Text.of("&b&l" + pack.id() + " &7settings &8(config/"
                + pack.id().toLowerCase(Locale.ROOT) + ".yml)"));
        for (ConfigKey key : config.keys) {
            String source = config.source(key.key);
            // The colour marks where the value came from: green for file, grey for panel, yellow
            // for any other source string.
            String colour = switch (source) {
                case "file" -> "&a";
                case "panel" -> "&7";
                default -> "&e";
            };
            // Keys whose operator flag is false are tagged author only next to their source.
            sender.sendMessage(Text.of("&f  " + key.key + " &8= " + colour
                    + Values.describe(config.value(key.key))
                    + " &8(" + source + (key.operator ? "" : ", author only") + ")"));
        }
    }

    // -------------------------------------------------------------------- give

    /**
     * Builds an item by reference and hands it to an online player, dropping
     * whatever does not fit at their feet.
     */
    private void give(CommandSender sender, String who, String reference, String howMany) {
        // getPlayerExact matches the whole name, ignoring case, so a partial name is refused
        // rather than completed.
        Player target = Bukkit.getPlayerExact(who);
        if (target == null) {
            sender.sendMessage(Text.of("&cNo player called \"" + who + "\" is online."));
            return;
        }
        int wanted;
        try {
            // Trimmed first, so " 5 " counts as 5; anything that is not a plain int, including a
            // value past the int range, lands in the catch.
            wanted = Integer.parseInt(howMany.trim());
        } catch (NumberFormatException notANumber) {
            sender.sendMessage(Text.of("&c\"" + howMany + "\" is not a number."));
            return;
        }
        // The range check runs after parsing, so 0, negatives and 65 are refused here with the
        // limit in the message.
        if (wanted < 1 || wanted > MAX_GIVE) {
            sender.sendMessage(Text.of("&cThe amount has to be between 1 and " + MAX_GIVE + "."));
            return;
        }

        ItemService items = plugin.items();
        // A null item service is treated like an unknown reference; the hint then lists the
        // registry's item references, or names a vanilla material when there are none.
        if (items == null || !items.knows(reference)) {
            sender.sendMessage(Text.of("&cNothing on this server is called \""
                    + reference + "\"."));
            Set<String> known = plugin.registry().itemReferences();
            sender.sendMessage(Text.of(known.isEmpty()
                    ? "&7No loaded pack defines an item. Vanilla materials work: &fdiamond_sword&7."
                    : "&7Loaded packs define: &f" + String.join(", ", known)));
            return;
        }

        // given is read from the built stack because build can hand back fewer than asked: asking
        // for 10 of something a stack holds 1 of yields 1.
        ItemStack stack = items.build(reference, wanted);
        int given = stack.getAmount();
        // Inventory changes run on the scheduler's context for the target; addItem returns the
        // leftovers that did not fit, and each is dropped at the player's location and added to
        // dropped.
        plugin.scheduler().runFor(target, () -> {
            int dropped = 0;
            for (ItemStack rest : target.getInventory().addItem(stack).values()) {
                target.getWorld().dropItemNaturally(target.getLocation(), rest);
                dropped += rest.getAmount();
            }
            sender.sendMessage(Text.of("&aGave &f" + given + "&a x &f" + reference
                    + "&a to &f" + target.getName() + "&a."));
            // Shown only when build returned fewer than asked; the drop note below is separate and
            // counts what the inventory could not take.
            if (given < wanted) {
                sender.sendMessage(Text.of("&7You asked for " + wanted
                        + ", which is more than a stack of this holds."));
            }
            if (dropped > 0) {
                sender.sendMessage(Text.of("&e" + dropped + " did not fit and were dropped at their feet."));
            }
        });
    }

    // ------------------------------------------------------------------ status

    private void list(CommandSender sender) {
        // The menu warning does not return: the listing follows it either way.
        if (!plugin.menusAvailable()) {
            sender.sendMessage(Text.of("&eMenus are off: AdvancedLib is not installed. "
                    + "The gui nodes warn and do nothing; everything else works."));
        }
        PackRegistry registry = plugin.registry();
        if (registry.size() == 0) {
            sender.sendMessage(Text.of("&7No packs loaded. Put one in &fplugins/VelneFen/packs/&7."));
            return;
        }
        sender.sendMessage(Text.of("&b" + Plural.of(registry.size(), "pack", "packs") + " loaded:"));
        for (LoadedPack pack : registry.packs()) {
            // Packs with no failed entities get no broken suffix; the version falls back to ? when
            // the manifest leaves it null or empty, and the origin is shown lower-cased.
            int failures = pack.failures();
            sender.sendMessage(Text.of("&7 - &f" + pack.id() + " &7v"
                    + string(pack.pack.manifest.version, "?") + " &8("
                    + pack.origin.name().toLowerCase(Locale.ROOT) + ") &7"
                    + Plural.of(pack.entities.size(), "entity", "entities")
                    + (failures == 0 ? "" : " &c" + failures + " broken")));
        }
    }

    private void info(CommandSender sender, String id) {
        LoadedPack pack = plugin.registry().pack(id);
        if (pack == null) {
            sender.sendMessage(Text.of("&cNo pack called \"" + id + "\". Try /velnefen list."));
            return;
        }
        sender.sendMessage(Text.of("&b&l" + pack.pack.manifest.displayName()
                + " &7(" + pack.id() + ")"));
        sender.sendMessage(Text.of("&7version &f" + string(pack.pack.manifest.version, "?")
                + " &7by &f" + string(pack.pack.manifest.author, "unknown")
                + " &7format &f" + pack.pack.manifest.formatVersion));
        sender.sendMessage(Text.of("&7source &f" + pack.path));
        // The capabilities line appears only when something was granted or denied, and the denied
        // part only when that set is non-empty.
        if (!pack.granted.isEmpty() || !pack.denied.isEmpty()) {
            sender.sendMessage(Text.of("&7capabilities &a" + pack.granted
                    + (pack.denied.isEmpty() ? "" : " &cdenied " + pack.denied)));
        }
        for (LoadedEntity entity : pack.entities) {
            // A null failure means the entity loaded; failed ones get a second, indented line with
            // the reason.
            String status = entity.failure == null ? "&a  ok  " : "&c fail ";
            String label = entity.entity.kind + " " + entity.entity.id;
            // Commands also show the label they answer to, when they have one.
            if ("command".equals(entity.entity.kind) && entity.commandLabel() != null) {
                label += " &8(/" + entity.commandLabel() + ")";
            }
            sender.sendMessage(Text.of(status + "&f" + label));
            if (entity.failure != null) {
                sender.sendMessage(Text.of("&7        " + entity.failure));
            }
        }
        // Reader warnings are only counted here; the message points to the console for their text.
        if (!pack.pack.warnings.isEmpty()) {
            sender.sendMessage(Text.of("&e" + pack.pack.warnings.size()
                    + " reader warning(s), see the console at load."));
        }
    }

    /**
     * Lower-cases each candidate with the root locale, and callers pass a lower-cased prefix, so
     * matching ignores case while results keep theirs: prefix "de" matches and returns "Demo".
     */
    private static List<String> startingWith(List<String> candidates, String prefix) {
        List<String> found = new ArrayList<>();
        for (String candidate : candidates) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(prefix)) found.add(candidate);
        }
        return found;
    }

    /**
     * Treats null and empty alike, so a manifest field set to an empty string also shows the
     * fallback.
     */
    private static String string(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}

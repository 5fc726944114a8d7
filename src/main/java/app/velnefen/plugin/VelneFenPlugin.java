package app.velnefen.plugin;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.PinTable;
import app.velnefen.core.graph.Scheduler;
import app.velnefen.link.LinkPlan;
import app.velnefen.link.LinkService;
import app.velnefen.link.LinkSettings;
import app.velnefen.link.LinkSocket;
import app.velnefen.link.PackPuller;
import app.velnefen.link.PairingClient;
import app.velnefen.link.ServerIdentity;
import app.velnefen.nodes.core.CoreNodes;
import app.velnefen.nodes.flow.FlowNodes;
import app.velnefen.nodes.flow.FlowPackage;
import app.velnefen.nodes.mc.McNodes;
import app.velnefen.platform.ConfigService;
import app.velnefen.platform.GuiService;
import app.velnefen.platform.ItemService;
import app.velnefen.platform.Schedulers;
import app.velnefen.platform.ServiceRegistry;
import app.velnefen.platform.StateService;
import app.velnefen.platform.Text;
import app.velnefen.platform.alib.AlibGuis;
import app.velnefen.platform.paper.PaperItemService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The runner for Paper.
 *
 * <ul>
 *   <li><b>Items</b> ({@link PaperItemService}).</li>
 *   <li><b>Menus</b> ({@link AlibGuis}) — only when AdvancedLib is installed; the
 *       rest of the plugin runs on servers that never installed it.</li>
 *   <li><b>Commands</b> ({@link CommandBridge}).</li>
 * </ul>
 */
public final class VelneFenPlugin extends JavaPlugin {

    /** The library menus need. Everything else runs without it. */
    private static final String LIBRARY = "AdvancedLib";

    /**
     * Read from event handlers and scheduled tasks on other threads, so the whole registry is
     * swapped by one volatile write instead of being changed in place.
     */
    private volatile PackRegistry registry = PackRegistry.empty();
    private volatile LinkSettings link = LinkSettings.none();
    /**
     * Guards puller use: the safety poll and per-project pulls both try it, and whoever loses
     * simply skips rather than waiting.
     */
    private final java.util.concurrent.atomic.AtomicBoolean pulling =
            new java.util.concurrent.atomic.AtomicBoolean();

    private Scheduler scheduler;
    private TickTimers timers;
    private ServiceRegistry services;
    private NodeRegistry nodes;
    private PinTable pins = PinTable.empty();

    private PackPuller puller;
    private PairingClient pairing;
    private ServerIdentity identity;
    private CommandBridge commands;

    private GuiService guis;
    private PaperItemService items;
    private ConfigStore configs;
    private JsonStateStore state;
    private Scheduler.Task stateFlush;

    private LinkService channel;
    private LinkBridge linkBridge;
    private java.net.http.HttpClient linkHttp;
    private Scheduler.Task safetyPoll;
    /**
     * Together with openAgainst, records what the open sockets were built from, so a reload with
     * unchanged link settings leaves them alone.
     */
    private volatile List<LinkSettings.Project> openFor = List.of();
    private volatile String openAgainst = "";
    /** The warnings already said, so an automatic reload does not repeat them. */
    private volatile java.util.Set<String> spoken = java.util.Set.of();
    /**
     * Compared by automatic reloads only, so an unchanged summary after a push drops to fine
     * instead of filling the log.
     */
    private volatile String lastSummary = "";
    private static final String PACK_MANIFEST = "pack.json";
    private static final String DEFAULT_PANEL = "https://velnefen.app";
    /**
     * 600 ticks is 30 seconds at 20 ticks per second.
     */
    private static final long STATE_FLUSH_TICKS = 600L;

    @Override
    public void onEnable() {
        // Runs before guardConfig so the file exists when its permissions are tightened.
        saveDefaultConfig();
        guardConfig();
        prepareDataFolder();
        try {
            start();
        } catch (Throwable failure) {
            // Anything thrown here leaves the plugin half-wired, so turn it off and
            // say plainly why.
            disable("VelneFen could not start: " + failure,
                    "If AdvancedLib is installed, it may not be the version VelneFen was built against; menus are the only part that needs it.",
                    "Check the lines above, then report this with the server log.");
            getLogger().log(Level.FINE, "the enable sequence threw", failure);
        }
    }

    /**
     * Order matters: services must exist before McNodes registers, nodes and pins before the first
     * reload, and linkBridge and linkHttp before reload opens channels.
     */
    private void start() {
        this.scheduler = Schedulers.detect(this);
        this.timers = new TickTimers(scheduler, getLogger());

        // Packs are reached through this::registry, so a later reload is seen without rewiring the
        // sources.
        var sources = new PackSources(this::registry);
        this.items = new PaperItemService(getLogger());
        this.items.source(sources.items());

        // Menus are optional. AlibGuis is only touched after this check, so servers
        // without the library never reach it.
        if (menusAvailable()) {
            this.guis = AlibGuis.start(this, scheduler, items, sources.guis());
        } else {
            this.guis = null;
            getLogger().info("AdvancedLib is not installed, so menus are off: the gui nodes will warn and do nothing. Everything else works.");
        }

        this.channel = new LinkService();
        this.configs = new ConfigStore(getDataFolder().toPath(), getLogger());
        this.state = new JsonStateStore(getDataFolder().toPath(), getLogger());
        this.services = new ServiceRegistry()
                .install(ItemService.class, items)
                .install(LinkService.class, channel)
                .install(ConfigService.class, configs)
                .install(StateService.class, state);
        if (guis != null) {
            this.services.install(GuiService.class, guis);
        }

        this.nodes = new NodeRegistry();
        CoreNodes.register(nodes);
        FlowPackage.register(nodes);
        McNodes.register(nodes, services);

        // The shipped table is checked against the registered nodes; disagreements are only warned
        // about, not fatal.
        try {
            this.pins = PinTable.shipped();
            for (String problem : pins.disagreementsWith(nodes)) {
                getLogger().warning(problem);
            }
        } catch (IOException failure) {
            // No table means no graph written by the panel can be compiled here at
            // all; carry on with an empty one and say so loudly.
            this.pins = PinTable.empty();
            getLogger().log(Level.SEVERE, "the pin table could not be read, so no graph written by the panel can be compiled on this server", failure);
        }
        getLogger().info("node vocabulary: " + nodes.size() + " types, " + pins.size() + " described");

        // Who we are, said with every request: the plugin build and the server version.
        String userAgent = "VelneFen/" + getPluginMeta().getVersion() + " (" + Bukkit.getVersion() + ")";
        this.puller = new PackPuller(getDataFolder().toPath().resolve("projects"), userAgent);
        this.pairing = new PairingClient(userAgent);
        // The server's own name, taken from its motd as plain text.
        this.identity = ServerIdentity.of(getDataFolder().toPath(),
                Text.plain(Bukkit.motd()),
                Bukkit.getVersion());
        this.linkBridge = new LinkBridge(this::registry, scheduler);
        channel.onEvent(linkBridge::onPanelEvent);
        this.linkHttp = java.net.http.HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(15))
                .version(java.net.http.HttpClient.Version.HTTP_1_1) // the push response is long-lived
                .build();
        // The first reload runs before the listeners are registered, so no event reaches an empty
        // registry that was about to be replaced.
        report(reload());

        Bukkit.getPluginManager().registerEvents(new EventBridge(this::registry), this);
        Bukkit.getPluginManager().registerEvents(new ItemBridge(this::registry, items), this);
        Bukkit.getPluginManager().registerEvents(new CancellableBridge(this::registry), this);
        Bukkit.getPluginManager().registerEvents(new StateCleanupBridge(state), this);
        Bukkit.getPluginManager().registerEvents(new InventoryBridge(this::registry), this);

        this.commands = new CommandBridge(this);
        commands.install();

        // Storage is kept out of tick threads: the flush runs off-tick on a timer.
        this.stateFlush = scheduler.runGlobalTimer(
                () -> scheduler.runAsync(state::flush),
                STATE_FLUSH_TICKS, STATE_FLUSH_TICKS);
    }

    /**
     * Whether menus exist, asked by plugin name so a server without AdvancedLib
     * can still load this jar.
     */
    public boolean menusAvailable() {
        return pluginEnabled(LIBRARY);
    }

    /** What this runner and anything it runs was built against, for the handshake. */
    private java.util.Map<String, String> about() {
        var about = new LinkedHashMap<String, String>();
        about.put("runner", getPluginMeta().getVersion());
        about.put("minecraft", Bukkit.getMinecraftVersion());
        // Which optional plugins the registered nodes ask for are actually here.
        var present = new ArrayList<String>();
        // nodes is null if start failed before creating it; about then reports no plugins.
        for (String requirement : nodes == null ? java.util.Set.<String>of() : nodes.requirements()) {
            // Game version requirements are not plugins, so they are not looked up by name.
            if (requirement.startsWith("Minecraft ")) {
                continue;
            }
            if (pluginEnabled(requirement)) {
                present.add(requirement);
            }
        }
        about.put("plugins", String.join(",", present));
        return about;
    }

    private static boolean pluginEnabled(String name) {
        var plugin = Bukkit.getPluginManager().getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** The requirements this server cannot meet. See {@link Requirements}. */
    public java.util.Set<String> lacking() {
        return nodes == null ? java.util.Set.of()
                : Requirements.lacking(nodes.requirements(),
                        VelneFenPlugin::pluginEnabled, Bukkit.getMinecraftVersion());
    }

    /** Turn the plugin off from the enable sequence, and leave the reason in the log. */
    private void disable(String... lines) {
        for (String line : lines) {
            getLogger().severe(line);
        }
        Bukkit.getPluginManager().disablePlugin(this);
    }

    @Override
    public void onDisable() {
        if (timers != null) {
            // Each step checks for null because onDisable also runs after a start that failed
            // partway.
            timers.cancelAll();
        }
        if (safetyPoll != null) {
            safetyPoll.cancel();
            safetyPoll = null;
        }
        if (stateFlush != null) {
            stateFlush.cancel();
            stateFlush = null;
        }
        if (state != null) {
            // The last interval's writes must survive the shutdown.
            state.flush();
        }
        if (channel != null) {
            channel.closeAll();
        }
        openFor = List.of();
        openAgainst = "";
        // Readers see the empty registry before the old one is retired.
        var loaded = registry;
        registry = PackRegistry.empty();
        if (loaded != null) {
            loaded.retire();
        }
    }

    /** The packs running now. Swapped whole by {@link #reload()}. */
    public PackRegistry registry() {
        return registry;
    }

    public CommandBridge commands() {
        return commands;
    }

    public NodeRegistry nodes() {
        return nodes;
    }

    /** The pin descriptions graphs are compiled against. */
    public PinTable pins() {
        return pins;
    }

    public ItemService items() {
        return items;
    }

    public ConfigStore configs() {
        return configs;
    }

    public JsonStateStore state() {
        return state;
    }

    /**
     * The config file can hold a token, so the filesystem must stop other users of
     * this machine from reading it. Logged when it tightens.
     */
    private void guardConfig() {
        if (SecretFile.closeToOthers(getDataFolder().toPath().resolve("config.yml"))) {
            getLogger().info("config.yml can hold the panel token, so other users of this machine can no longer read it");
        }
    }

    /** What the panel has been pointed at, as last read. */
    public LinkSettings link() {
        return link;
    }

    public PackPuller puller() {
        return puller;
    }

    public PairingClient pairing() {
        return pairing;
    }

    /** The identity this server presents to the panel. */
    public ServerIdentity identity() {
        return identity;
    }

    /** Where to pair when the operator did not say: the configured server, else production. */
    public String defaultPanel() {
        return link.server.isEmpty() ? DEFAULT_PANEL : link.server;
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    /**
     * Take the pull lock. Refused while another pull holds it, so two pulls never
     * run at the same moment.
     */
    public boolean beginPull() {
        // Callers that get true must call endPull in a finally block, or every later pull is
        // refused.
        return pulling.compareAndSet(false, true);
    }

    /** Release the pull lock. */
    public void endPull() {
        pulling.set(false);
    }

    /** Load, compile, and publish the packs. Safe to call again. */
    public PackRegistry reload() {
        return reload(false);
    }

    /**
     * Reload. An automatic reload does not repeat warnings already said and does
     * not retry unreadable saved data.
     */
    public PackRegistry reload(boolean automatic) {
        // Before start has built the node registry there is nothing to compile against, so the
        // current registry is returned unchanged.
        if (nodes == null) {
            return registry;
        }
        reloadConfig();
        this.link = readLink();
        for (String problem : link.problems) {
            getLogger().warning("config.yml: " + problem);
        }
        var loader = new PackLoader(nodes, pins, services, scheduler, readPolicy(), getLogger())
                .lacking(lacking())
                .runtimeVersion(getPluginMeta().getVersion());
        if (automatic) {
            loader.repeatsQuietly(spoken);
        }
        PackRegistry loaded;
        try {
            loaded = loader.load(getDataFolder().toPath(), packPlugins());
            // Only stored after a successful load, so warnings from a failed load are said again
            // next time.
            spoken = loader.said();
        } catch (Throwable failure) {
            // Hold the last good registry instead of losing every pack.
            getLogger().severe("reload failed, keeping the packs that were already loaded: " + failure);
            // The link settings read above are kept even when loading fails.
            return registry;
        }
        PackRegistry previous = registry;
        this.registry = loaded;
        // Publish the declarations before anything can ask for a value.
        var declared = new ArrayList<app.velnefen.core.pack.Pack>();
        for (var pack : loaded.packs()) {
            declared.add(pack.pack);
        }
        // Runs after registry is swapped but before timers and channels start, so the first value
        // asked for already has its declaration.
        configs.publish(declared);
        if (!automatic && state != null) {
            // A file that could not be read before may read now. Only a manual
            // reload retries.
            int retried = state.retryUnreadable();
            if (retried > 0) {
                getLogger().info("reading the saved data of " + retried
                        + (retried == 1 ? " pack" : " packs") + " again, which could not be read before");
            }
        }
        // Reconcile against the freshly read registry before old loops are retired.
        timers.install(loaded);
        // The identity check stops a registry from being retired when load returned the same one.
        if (previous != null && previous != loaded) {
            previous.retire();
        }
        // Called on every reload, but channelsAreCurrent makes it a no-op when link settings did
        // not change.
        openChannels();
        return loaded;
    }

    /** Bring the panel connections in line with the configuration. */
    private void openChannels() {
        if (channel == null || linkHttp == null) {
            return;
        }
        if (channelsAreCurrent()) {
            return;
        }
        // Everything is torn down before reopening, so a changed project list never keeps a stale
        // socket alongside a new one.
        channel.closeAll();
        openFor = List.of();
        openAgainst = "";
        if (safetyPoll != null) {
            safetyPoll.cancel();
            safetyPoll = null;
        }
        if (link.projects.isEmpty()) {
            // Not an error: no project is linked, so nothing reaches out.
            openAgainst = defaultPanel();
            return;
        }
        for (var project : link.projects) {
            var socket = new LinkSocket(linkHttp, defaultPanel(), project.id(), project.token(),
                    project.alias(), identity.id(), identity.name(), channel,
                    revision -> pullOne(project),
                    (task, delay) -> scheduler.runGlobalLater(task,
                            Math.max(1L, delay / FlowNodes.MILLIS_PER_TICK)), getLogger())
                    .info(about());
            channel.register(project.alias(), socket);
            socket.connect();
        }
        openFor = link.projects;
        openAgainst = defaultPanel();
        startSafetyPoll();
    }

    /**
     * Whether the open channels already match the read configuration, so the same
     * paired socket is not opened twice.
     */
    private boolean channelsAreCurrent() {
        // The safety poll check catches a state where sockets are open but the poll was cancelled;
        // with no projects none is expected.
        return openAgainst.equals(defaultPanel()) && openFor.equals(link.projects)
                && channel.size() == link.projects.size()
                && (link.projects.isEmpty() || safetyPoll != null);
    }

    /**
     * The push is the transport, and a missed push must still be noticed: every
     * fifteen minutes, pull each project until one has changed.
     */
    private void startSafetyPoll() {
        // 18000 ticks is 15 minutes at 20 ticks per second.
        long ticks = 18000L;
        safetyPoll = scheduler.runGlobalTimer(() -> scheduler.runAsync(() -> {
            // A poll with a pull already going learns nothing a second one would.
            if (!beginPull()) {
                return;
            }
            try {
                // Stops at the first updated project: the reload rereads every project's files
                // anyway, and later pulls wait for the next round.
                for (var project : link.projects) {
                    var outcome = puller.pull(defaultPanel(), project);
                    if (outcome.updated()) {
                        // Said out loud, like the manual path, so no change goes unrecorded.
                        getLogger().info("safety poll: " + outcome.alias() + " " + outcome.message());
                        // Reload touches Bukkit state, so it is sent back to the global thread
                        // rather than run on this async one.
                        scheduler.runGlobal(() -> report(reload(true), true));
                        return;
                    }
                }
            } finally {
                endPull();
            }
        }), ticks, ticks);
    }

    /** Fetch one project off the main thread and reload if the files changed. */
    private void pullOne(LinkSettings.Project project) {
        scheduler.runAsync(() -> {
            // A pull already running drops this one; a change it misses is picked up by the safety
            // poll.
            if (!beginPull()) {
                return;
            }
            try {
                var outcome = puller.pull(defaultPanel(), project);
                if (outcome.updated()) {
                    getLogger().info("the panel changed: " + outcome.alias() + " " + outcome.message());
                    scheduler.runGlobal(() -> report(reload(true), true));
                }
            } finally {
                endPull();
            }
        });
    }

    /**
     * Other plugins that carry a pack, found by their pack.json resource.
     * Ordered by name so two packs writing the same state key is a stable outcome.
     */
    private List<Path> packPlugins() {
        var carriers = new ArrayList<Plugin>();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            // Skips this plugin so its own jar is never read as a pack.
            if (plugin == this || plugin == null) {
                continue; // not this runner itself
            }
            if (plugin.getResource(PACK_MANIFEST) != null) {
                carriers.add(plugin);
            }
        }
        // Sorting with Locale.ROOT keeps the order the same on every server locale.
        carriers.sort(java.util.Comparator.comparing(p -> p.getName().toLowerCase(java.util.Locale.ROOT)));
        var jars = new ArrayList<Path>();
        for (Plugin plugin : carriers) {
            Path jar = jarOf(plugin);
            if (jar == null) {
                // Named, because its pack will not load, and guessing a jar could
                // scan the wrong one.
                getLogger().warning(plugin.getName() + " carries a " + PACK_MANIFEST
                        + " but this server will not say which file it was loaded from, so its pack was not read");
                continue;
            }
            jars.add(jar);
        }
        return jars;
    }

    /**
     * The file a plugin was loaded from, or null when it cannot be known.
     * A null here is reported instead of guessed.
     */
    private static Path jarOf(Plugin plugin) {
        try {
            java.security.CodeSource source = plugin.getClass().getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) {
                return null;
            }
            // Fails for a location that is not a file URI; the catch turns that into null.
            return Path.of(source.getLocation().toURI());
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Secure by default, and explicit where a server wants something open. */
    private CapabilityPolicy readPolicy() {
        var root = getConfig().getConfigurationSection("capabilities");
        if (root == null) {
            return CapabilityPolicy.standard();
        }
        // A present but empty list must mean empty: "grant: []" has to be expressible.
        List<String> global = root.isSet("grant") ? root.getStringList("grant") : CapabilityPolicy.DEFAULT_GRANT;
        var perPack = new LinkedHashMap<String, java.util.Set<String>>();
        var packs = root.getConfigurationSection("packs");
        if (packs != null) {
            for (String key : packs.getKeys(false)) {
                // case-insensitive pack names
                perPack.put(key.toLowerCase(java.util.Locale.ROOT), new LinkedHashSet<>(packs.getStringList(key)));
            }
        }
        return new CapabilityPolicy(global, perPack);
    }

    /**
     * The raw, stringified link section: {@link LinkSettings#read} is the single place
     * that validates these values.
     */
    private LinkSettings readLink() {
        var root = getConfig().getConfigurationSection("link");
        if (root == null) {
            return LinkSettings.none();
        }
        var projects = new ArrayList<java.util.Map<String, String>>();
        for (java.util.Map<?, ?> entry : root.getMapList("projects")) {
            var project = new LinkedHashMap<String, String>();
            for (var field : entry.entrySet()) {
                // Null keys or values are dropped so that String.valueOf never turns them into the
                // text "null".
                if (field.getKey() == null || field.getValue() == null) {
                    continue;
                }
                project.put(String.valueOf(field.getKey()), String.valueOf(field.getValue()));
            }
            projects.add(project);
        }
        return LinkSettings.read(
                root.getString("server", ""),
                root.getString("token", ""),
                projects,
                System::getenv);
    }

    /**
     * Write what pairing learned into config.yml and re-read it, returning the
     * project as the reader admitted it. {@link LinkPlan} decides what the write is,
     * this carries it out.
     */
    public LinkSettings.Project writeLink(PairingClient.Paired paired) {
        var root = getConfig().getConfigurationSection("link");
        if (root == null) {
            root = getConfig().createSection("link");
        }
        var raw = root.getMapList("projects");
        var existing = new ArrayList<LinkPlan.Entry>();
        for (var entry : raw) {
            Object id = entry.get("id");
            Object alias = entry.get("alias");
            // Every entry is listed, with or without an id, so plan.index() points into projects.
            existing.add(new LinkPlan.Entry(id == null ? "" : String.valueOf(id), alias == null ? "" : String.valueOf(alias)));
        }
        var plan = LinkPlan.compute(existing, paired.projectId(), paired.alias());
        // Whether the shared token was free before this write. Evaluated up front,
        // because once it is written nothing else in this method can tell the two
        // cases apart.
        boolean sharedTokenIsFree = root.getString("token", "").isEmpty();
        var projects = new ArrayList<java.util.Map<String, Object>>();
        for (var entry : raw) {
            var copy = new LinkedHashMap<String, Object>();
            for (var field : entry.entrySet()) {
                if (field.getKey() == null || field.getValue() == null) {
                    continue;
                }
                copy.put(String.valueOf(field.getKey()), field.getValue());
            }
            projects.add(copy);
        }
        // On update, written is the copied map inside projects, so changes to it land in the list;
        // a new entry is appended afterwards.
        var written = plan.update() ? projects.get(plan.index()) : new LinkedHashMap<String, Object>();
        written.put("id", paired.projectId());
        written.put("alias", plan.alias());
        // The shared token is taken, so this project keeps its own.
        if (paired.token() != null && !sharedTokenIsFree) {
            written.put("token", paired.token());
        }
        if (!plan.update()) {
            projects.add(written);
        }
        root.set("server", paired.origin());
        if (paired.token() != null && sharedTokenIsFree) {
            root.set("token", paired.token());
        }
        root.set("projects", projects);
        saveConfig();
        // saveConfig can recreate the file, so its permissions are tightened again.
        guardConfig();
        // Round-trip rather than trust our own map: reload() reads the same way, so
        // a config that will fail there fails here.
        this.link = readLink();
        for (String problem : link.problems) {
            getLogger().warning("config.yml: " + problem);
        }
        // The sockets follow the new settings now, whether or not the first pull brings a reload.
        openChannels();
        var project = link.project(plan.alias());
        if (project == null) {
            // Thrown to the caller instead of returning a project the next reload would reject.
            throw new IllegalStateException("wrote link.projects but \""
                    + plan.alias() + "\" did not read back: " + String.join("; ", link.problems));
        }
        return project;
    }

    private void prepareDataFolder() {
        // Make sure the packs and projects directories exist.
        Path data = getDataFolder().toPath();
        Path packs = data.resolve("packs");
        try {
            Files.createDirectories(packs);
            Files.createDirectories(data.resolve("projects"));
        } catch (IOException failure) {
            getLogger().warning("cannot create " + packs + ": " + failure.getMessage());
        }
    }

    private void report(PackRegistry loaded) {
        report(loaded, false);
    }

    private void report(PackRegistry loaded, boolean automatic) {
        // Entities that did not compile.
        int broken = loaded.failures().size();
        String summary = "loaded " + Plural.of(loaded.size(), "pack", "packs")
                + ", " + Plural.of(loaded.entities().size() - broken, "entity", "entities")
                + (broken == 0 ? "" : ", " + broken + " that did not compile");
        if (automatic && summary.equals(lastSummary)) {
            getLogger().fine(summary);
            return;
        }
        lastSummary = summary;
        getLogger().info(summary);
        if (loaded.size() == 0) {
            // Say what is missing and where it goes.
            getLogger().info("nothing to run yet: install a pack the way you install a plugin, or put one in "
                    + getDataFolder().toPath().resolve("packs"));
        }
    }
}

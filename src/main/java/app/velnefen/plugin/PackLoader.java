package app.velnefen.plugin;

import app.velnefen.core.graph.CompileException;
import app.velnefen.core.graph.CompiledGraph;
import app.velnefen.core.graph.GraphCompiler;
import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.PinTable;
import app.velnefen.core.graph.Scheduler;
import app.velnefen.core.pack.ContentEntity;
import app.velnefen.core.pack.Pack;
import app.velnefen.core.pack.PackException;
import app.velnefen.core.pack.PackReader;
import app.velnefen.core.ui.GuiSpec;
import app.velnefen.core.ui.ItemSpec;
import app.velnefen.nodes.flow.FnNodes;
import app.velnefen.platform.PackRuntime;
import app.velnefen.platform.ServiceRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Finds packs on disk and compiles them into a fresh {@link PackRegistry}
 * instead of mutating the current one.
 */
public final class PackLoader {

    /** Loose packs, in the data folder. */
    public static final String PACKS_DIR = "packs";
    /** Projects, in the data folder, kept apart from the loose packs. */
    public static final String PROJECTS_DIR = "projects";
    private static final List<String> ARCHIVES = List.of(".cpack", ".jar", ".zip");

    private final NodeRegistry nodes;
    private final PinTable pins;
    private final ServiceRegistry services;
    private final Scheduler scheduler;
    private final CapabilityPolicy policy;
    private final Logger log;

    // Messages an earlier load already printed.
    private Set<String> already = Set.of();
    private final Set<String> said = new LinkedHashSet<>();
    // The node needs missing on this server.
    private Set<String> lacking = Set.of();
    // The VelneFen version this server runs, so a vocabulary mismatch can say
    // which side is behind instead of leaving the author to guess.
    private String runtimeVersion;

    public PackLoader(NodeRegistry nodes, PinTable pins, ServiceRegistry services,
                      Scheduler scheduler, CapabilityPolicy policy, Logger log) {
        this.nodes = nodes;
        // A null pin table or policy falls back to the empty table or the standard policy, so
        // later calls never check for null.
        this.pins = pins == null ? PinTable.empty() : pins;
        this.services = services;
        this.scheduler = scheduler;
        this.policy = policy == null ? CapabilityPolicy.standard() : policy;
        this.log = log;
    }

    /**
     * Mark the problems an earlier load already printed, so they are said once
     * per problem rather than once per load. Anything not passed is reported.
     */
    public PackLoader repeatsQuietly(Set<String> printed) {
        // The set passed in is kept as it is, not copied.
        this.already = printed == null ? Set.of() : printed;
        return this;
    }

    /**
     * The node needs missing on this server.
     */
    public PackLoader lacking(Set<String> absent) {
        // The absent needs are copied, so later changes by the caller do not reach this loader.
        this.lacking = absent == null ? Set.of() : Set.copyOf(absent);
        return this;
    }

    public PackLoader runtimeVersion(String version) {
        this.runtimeVersion = version;
        return this;
    }

    /** Everything this load wrote, for the next one to avoid repeating. */
    public Set<String> said() {
        // A copy is returned, so a caller cannot change what later calls to say() record.
        return Set.copyOf(said);
    }

    public PackRegistry load(Path dataFolder) {
        return load(dataFolder, List.of());
    }

    /**
     * Read the packs under {@code dataFolder}, plus the given plugin packs.
     *
     * Every source goes through the same {@code readPack}, so a pack that will
     * not open costs a warning and nothing more.
     */
    public PackRegistry load(Path dataFolder, List<Path> pluginPacks) {
        Map<String, LoadedPack> packs = new LinkedHashMap<>();
        Map<String, LoadedEntity> commands = new LinkedHashMap<>();
        Map<String, LoadedEntity> guis = new LinkedHashMap<>();
        Map<String, LoadedEntity> items = new LinkedHashMap<>();
        Map<String, List<LoadedEntity>> byTrigger = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();

        // The sources stay separate and in order, each with its origin: loose
        // packs, then projects, then plugin packs. The first pack to claim an
        // id keeps it.
        List<Path> sources = new ArrayList<>();
        // The origin sits at the same index as its source in the parallel list, so both lists must
        // grow together.
        List<LoadedPack.Origin> origins = new ArrayList<>();
        for (Path candidate : candidates(dataFolder.resolve(PACKS_DIR))) {
            sources.add(candidate);
            origins.add(LoadedPack.Origin.FILE);
        }
        for (Path candidate : candidates(dataFolder.resolve(PROJECTS_DIR))) {
            sources.add(candidate);
            origins.add(LoadedPack.Origin.PROJECT);
        }
        for (Path jar : pluginPacks) {
            if (jar == null) continue;
            sources.add(jar);
            origins.add(LoadedPack.Origin.PLUGIN);
        }

        // Read every pack before building any, so a contested id gives away no
        // extras: a grant that depends on directory order is one nobody
        // reviewing config.yml would ever see.
        List<Pack> read = new ArrayList<>();
        // Claims are counted by lower-case id across every source, including those that are then
        // ignored as duplicates, so "Foo" and "foo" count as one contested id.
        Map<String, Integer> claims = new LinkedHashMap<>();
        for (Path path : sources) {
            Pack pack = readPack(path, warnings);
            read.add(pack);
            // A pack that failed to read is kept as null, so the indexes of read and sources still
            // line up.
            if (pack != null) claims.merge(pack.id().toLowerCase(Locale.ROOT), 1, Integer::sum);
        }

        for (int i = 0; i < sources.size(); i++) {
            Pack pack = read.get(i);
            if (pack == null) continue;
            Path path = sources.get(i);
            String packId = pack.id().toLowerCase(Locale.ROOT);
            // Only the first pack to claim an id is built, and every later one is skipped with a
            // warning.
            LoadedPack existing = packs.get(packId);
            if (existing != null) {
                warn(warnings, "two packs both call themselves \"" + packId + "\": keeping "
                        + existing.path + ", ignoring " + path);
                continue;
            }
            // An id claimed by more than one pack gets none of the extra
            // capabilities config.yml grants that name.
            boolean contested = claims.getOrDefault(packId, 0) > 1 && policy.hasExtras(packId);
            if (contested) {
                warn(warnings, "more than one pack calls itself \"" + packId + "\", and config.yml grants that"
                        + " name extra capabilities: none of them gets those, because the name"
                        + " alone does not say which pack you meant. Remove the one you did not"
                        + " put there, then /velnefen reload.");
            }
            LoadedPack loaded = build(pack, path, origins.get(i), warnings, !contested);
            packs.put(packId, loaded);
            index(loaded, commands, guis, items, byTrigger, warnings);
        }

        return new PackRegistry(packs, commands, guis, items, byTrigger, warnings);
    }

    /**
     * What a folder holds that is worth opening as a pack: folders, and
     * .cpack, .jar and .zip archives, sorted by name.
     */
    private List<Path> candidates(Path folder) {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(folder)) return out;

        try (Stream<Path> listing = Files.list(folder)) {
            var entries = listing
                    .sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .toList();
            for (Path entry : entries) {
                if (Files.isDirectory(entry)) out.add(entry);
                else if (isArchive(entry)) out.add(entry);
            }
        } catch (IOException e) {
            // A folder that cannot be listed yields no candidates instead of failing the load.
            say("cannot list " + folder + ": " + e.getMessage());
        }
        return out;
    }

    private static boolean isArchive(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        for (String ext : ARCHIVES) {
            if (name.endsWith(ext)) return true;
        }
        return false;
    }

    private Pack readPack(Path path, List<String> warnings) {
        Pack pack;
        try {
            pack = PackReader.read(path);
        } catch (PackException e) {
            warn(warnings, "pack at " + path + " was not loaded: " + e.getMessage());
            return null;
        } catch (Throwable e) {
            // A pack is untrusted input and must never take the plugin down.
            warn(warnings, "pack at " + path + " was not loaded: " + e);
            return null;
        }
        for (String note : pack.warnings) say("[" + pack.id() + "] " + note);
        return pack;
    }

    private LoadedPack build(Pack pack, Path path, LoadedPack.Origin origin,
                             List<String> warnings, boolean extras) {
        // When extras is false, the policy grants without the config.yml extras for this id.
        Set<String> granted = policy.grant(pack.id(), pack.manifest.capabilities, extras);
        Set<String> denied = policy.deny(pack.id(), pack.manifest.capabilities, extras);
        if (!denied.isEmpty()) {
            say("[" + pack.id() + "] asks for " + denied + ", which this server does not grant: those"
                    + " nodes will warn and do nothing. Grant them under capabilities.packs"
                    + " in config.yml if you trust this pack.");
        }

        PackRuntime runtime = new PackRuntime(
                pack.id(), scheduler, services.forCapabilities(granted), log);

        reportVocabulary(pack, warnings);

        List<LoadedEntity> entities = new ArrayList<>();
        for (ContentEntity entity : pack.entities()) {
            // Entities compile in the pack's order, and each one is kept even when it fails, so
            // the pack's entity list stays complete.
            entities.add(compile(pack, entity, runtime, warnings));
        }

        reportNeeds(pack.id(), entities, warnings);
        return new LoadedPack(pack, path, origin, entities, granted, denied);
    }

    /**
     * Compile one entity without letting it take its siblings down.
     *
     * <p>A failure is recorded on the entity and reported as a warning, not
     * thrown.
     */
    private LoadedEntity compile(Pack pack, ContentEntity entity, PackRuntime runtime,
                                 List<String> warnings) {
        String label = pack.id() + ":" + entity.id;
        CompiledGraph graph = null;
        String failure = null;
        try {
            // A failure leaves graph null, and callers read that as could not be loaded.
            graph = GraphCompiler.compile(entity.graph, nodes, pins);
            for (String note : graph.warnings()) say("[" + label + "] " + note);
            // Only the first group of a name is reachable by a call.
            for (String name : FnNodes.duplicateNames(graph)) {
                say("[" + label + "] declares more than one group named \"" + name + "\":"
                        + " every call to it reaches the first one, and the others are unreachable");
            }
        } catch (CompileException e) {
            failure = e.getMessage();
            warn(warnings, label + " did not compile: " + failure);
        } catch (Throwable e) {
            failure = String.valueOf(e);
            warn(warnings, label + " did not compile: " + failure);
        }

        GuiSpec gui = null;
        ItemSpec item = null;
        if ("gui".equals(entity.kind)) {
            gui = GuiSpec.fromFields(label, entity.fields);
        } else if ("item".equals(entity.kind)) {
            item = ItemSpec.fromFields(entity.fields);
            // An item with no identity of its own uses its qualified id.
            if (item.identity == null || item.identity.isEmpty()) item.identity = label;
        }
        return new LoadedEntity(pack.id(), entity, graph, failure, runtime, gui, item);
    }

    /**
     * Say plainly which <em>needs</em> a pack has that this server lacks, and
     * which of its parts that leaves out, while the rest of the pack loads.
     */
    private void reportNeeds(String packId, List<LoadedEntity> entities, List<String> warnings) {
        // With no needs missing there is nothing to report, and the per-entity scan is skipped.
        if (lacking.isEmpty()) return;
        Map<String, Set<String>> users = new TreeMap<>();
        for (LoadedEntity loaded : entities) {
            // A menu is opened through AdvancedLib.
            if ("gui".equals(loaded.entity.kind) && lacking.contains("AdvancedLib")) {
                users.computeIfAbsent("AdvancedLib", k -> new LinkedHashSet<>())
                        .add("menu \"" + loaded.entity.id + "\"");
            }
            // An entity that failed to compile has no used types to check.
            if (loaded.graph == null) continue;
            for (String type : loaded.graph.usedTypes()) {
                String need = nodes.needOf(type);
                if (need == null || !lacking.contains(need)) continue;
                users.computeIfAbsent(need, k -> new LinkedHashSet<>()).add(type);
            }
        }
        // TreeMap, so the same server says its warnings in the same order every
        // time: a message that moves between two loads looks the same as one
        // that is new.
        for (var entry : users.entrySet()) {
            String need = entry.getKey();
            // A need named "Minecraft ..." is a server version, not a plugin, so the wording
            // changes.
            String until = need.startsWith("Minecraft ")
                    ? "on a server older than that"
                    : "until it is installed in plugins/";
            warn(warnings, "[" + packId + "] uses " + String.join(", ", entry.getValue())
                    + ", which need " + need + ": " + until + " those nodes"
                    + " warn and do nothing, and the rest of the pack works");
        }
    }

    /**
     * Say when a pack's manifest lists node types this VelneFen does not
     * have, naming both versions and the size of the gap.
     */
    private void reportVocabulary(Pack pack, List<String> warnings) {
        List<String> unknown = new ArrayList<>();
        // This lists every manifest node type the registry does not know.
        for (String type : pack.manifest.uses) if (!nodes.has(type)) unknown.add(type);
        if (unknown.isEmpty()) return;
        String required = pack.manifest.requiresRuntime;
        String madeFor = required == null || required.isBlank()
                ? "a newer VelneFen"
                : "VelneFen " + required;
        String here = runtimeVersion == null ? "" : " and this server runs " + runtimeVersion;
        // Enough to name the cause without flooding the console.
        List<String> shown = unknown.size() > 6 ? unknown.subList(0, 6) : unknown;
        warn(warnings, "[" + pack.id() + "] was made for " + madeFor + here + ": it uses " + unknown.size()
                + (unknown.size() == 1 ? " node type" : " node types") + " this version does not have ("
                + String.join(", ", shown) + (unknown.size() > shown.size() ? ", ..." : "") + "). What"
                + " uses them does not load, the rest of the pack works; update VelneFen to"
                + " run all of it.");
    }

    private void index(LoadedPack pack,
                       Map<String, LoadedEntity> commands, Map<String, LoadedEntity> guis,
                       Map<String, LoadedEntity> items, Map<String, List<LoadedEntity>> byTrigger,
                       List<String> warnings) {
        for (LoadedEntity entity : pack.entities) {
            String qualified = entity.qualifiedId().toLowerCase(Locale.ROOT);

            // A null kind is matched as "", so it falls into the default branch instead of
            // throwing.
            switch (entity.entity.kind == null ? "" : entity.entity.kind) {
                case "command" -> {
                    String label = entity.commandLabel();
                    if (label == null) {
                        warn(warnings, qualified + " is a command with no usable name, skipped");
                        break;
                    }
                    // The bare label goes to whichever pack asked first. A later
                    // pack that wants the same name cannot have it, and is told
                    // so.
                    commands.put(pack.id().toLowerCase(Locale.ROOT) + ":" + label, entity);
                    LoadedEntity holder = commands.get(label);
                    if (holder == null) {
                        commands.put(label, entity);
                    } else {
                        warn(warnings, "/" + label + " is claimed by both " + holder.qualifiedId()
                                + " and " + entity.qualifiedId() + ": the first keeps the bare name,"
                                + " the second stays reachable as /" + pack.id() + ":" + label);
                    }
                }
                case "gui" -> put(guis, qualified, entity.entity.id, entity, warnings, "gui");
                case "item" -> {
                    put(items, qualified, entity.entity.id, entity, warnings, "item");
                    // A stack carries the item's identity, so the item is reached by it too.
                    put(items, qualified, entity.item.identity, entity, warnings, "item");
                }
                default -> {
                    // Other kinds are not indexed.
                }
            }

            // A group definition is reached only by a call, so it is not
            // indexed as a trigger.
            if (entity.graph == null) continue;
            for (String trigger : entity.graph.triggerTypes()) {
                // Only trigger types other than group definitions are indexed.
                if ("core/fn/define".equals(trigger)) continue;
                byTrigger.computeIfAbsent(trigger, k -> new ArrayList<>()).add(entity);
            }
        }
    }

    private void put(Map<String, LoadedEntity> index, String qualified, String bare,
                     LoadedEntity entity, List<String> warnings, String what) {
        // The qualified name is always free to take.
        index.put(qualified, entity);
        String key = bare == null ? "" : bare.toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return;
        LoadedEntity holder = index.get(key);
        if (holder == null) {
            index.put(key, entity);
        } else if (holder != entity) {
            warn(warnings, "two packs define the " + what + " \"" + key + "\": "
                    + holder.qualifiedId() + " keeps the short name, use "
                    + entity.qualifiedId() + " for the other");
        }
    }

    private void warn(List<String> warnings, String message) {
        warnings.add(message);
        say(message);
    }

    /**
     * Print a problem as a warning, or at fine level when an earlier load
     * already printed it, and remember that it was said either way.
     */
    private void say(String message) {
        said.add(message);
        // Repeats from an earlier load drop to fine level, but are still recorded in said for the
        // next load.
        if (already.contains(message)) {
            log.fine(message);
        } else {
            log.warning(message);
        }
    }
}

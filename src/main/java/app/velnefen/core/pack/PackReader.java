package app.velnefen.core.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a pack from a directory OR from an archive. Bad CONTENT never throws: a content file that
 * fails to parse is skipped and reported in {@link Pack#warnings}. It only throws when the PACK
 * ITSELF cannot be read: no {@code pack.json} at its root, a manifest that is not a JSON object, a
 * bad pack id, a {@code formatVersion} newer than this runtime, or a directory or archive past the
 * size bounds below.
 *
 * <p>{@code formatVersion} is checked before anything about the content is believed: a pack written
 * in a newer format than this runtime reads is rejected rather than half-understood.
 *
 * <p>The JSON-to-Java helpers are package-private and static, not promised as API.
 */
public final class PackReader {

	/** The only {@code formatVersion} this runtime understands. A pack newer than this is refused. */
	public static final int SUPPORTED_FORMAT_VERSION = 1;

	/** The collections every read pack has, even when empty. Other collection directories are read too. */
	public static final List<String> STANDARD_COLLECTIONS = List.of("commands", "items",
			"guis", "systems", "config");

	/** Warnings beyond this stop being recorded: a broken pack must not buy memory with warnings. */
	public static final int MAX_WARNINGS = 200;

	/**
	 * The most entries an archive may hold. A pack is a handful of collections of JSON, not a dump of
	 * the disk.
	 */
	public static final int MAX_ARCHIVE_ENTRIES = 10_000;

	/**
	 * The most bytes one content file may inflate to. The real size is measured while reading; the
	 * size the zip records for an entry is only used for an early refusal.
	 */
	public static final long MAX_ENTRY_BYTES = 8L << 20;

	/** The most bytes one pack may inflate to in total: smaller than the entries times their cap. */
	public static final long MAX_ARCHIVE_BYTES = 64L << 20;

	/**
	 * The most JSON files a directory pack may hold. The byte budget catches the big files; this
	 * catches the flood of small ones.
	 */
	public static final int MAX_DIRECTORY_FILES = 10_000;

	/**
	 * How deep a value inside a file may nest before it is read no further. The bounds above cap how
	 * MUCH a pack can hold; this caps how far down it can go, so code that walks a value recursively
	 * cannot overflow the stack.
	 */
	public static final int MAX_JSON_DEPTH = 64;

	private static final String MANIFEST = "pack.json";
	private static final String CONTENT = "content/";

	private static final Set<String> MANIFEST_KEYS = Set.of("id", "name", "version", "author",
			"formatVersion", "requiresRuntime", "uses", "capabilities");
	private static final Set<String> ENTITY_KEYS = Set.of("id", "kind", "fields", "graph");

	/** Everything the graph walker understands. Anything else is reported by name. */
	private static final Set<String> NODE_KEYS = Set.of("id", "type", "x", "y", "position",
			"exec_out", "exec_outs", "inputs", "data");

	/**
	 * Editor-only node keys: ignored by the graph walker, and not reported as unknown keys either.
	 */
	private static final Set<String> NODE_COSMETIC_KEYS = Set.of("width", "height", "text", "color",
			"pinned", "title", "collapsed", "folded", "comment");

	private PackReader() {
	}

	// ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
	// OPEN
	// ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

	/**
	 * Read the pack at {@code source}, a directory or an archive. An archive may nest the pack one
	 * folder down (the common shape when zipping a folder whole); the nesting is stripped.
	 */
	public static Pack read(Path source) throws PackException {
		if (source == null)
			throw new PackException("no pack path given");

		Map<String, String> tree = Files.isDirectory(source) ? readDirectory(source)
				: Files.isRegularFile(source) ? readArchive(source)
						: null;
		if (tree == null)
			throw new PackException(
					"no pack at " + source + ": not a directory and not a file");

		String rawManifest = tree.get(MANIFEST);
		if (rawManifest == null)
			throw new PackException("no " + MANIFEST + " in " + source
					+ ": a pack is a directory or an archive with pack.json at its root");

		Pack pack = new Pack();
		pack.source = source;
		List<String> warnings = pack.warnings;
		pack.manifest = readManifest(rawManifest, source, warnings);
		// Standard collections exist before content is read, so callers see an empty list rather
		// than a missing key.
		for (String collection : STANDARD_COLLECTIONS)
			pack.collections.put(collection, new ArrayList<>());

		for (Map.Entry<String, String> entry : tree.entrySet()) {
			String path = entry.getKey();
			if (!path.startsWith(CONTENT))
				continue;
			String in = path.substring(CONTENT.length());
			int slash = in.indexOf('/');
			// Requires a collection directory and a non-empty rest: "content/x.json" (slash at -1)
			// and "content/items/" are both skipped with a warning.
			if (slash <= 0 || slash == in.length() - 1) {
				warn(warnings, path + " is not inside a collection directory, ignored");
				continue;
			}
			String collection = in.substring(0, slash);
			// The file id keeps any deeper folders, so "content/items/sub/a.json" becomes id
			// "sub/a" in collection "items".
			String fileId = stripJson(in.substring(slash + 1));
			ContentEntity entity = readEntity(entry.getValue(), pack.manifest.id, collection, fileId,
					path, warnings);
			if (entity != null)
				pack.collections.computeIfAbsent(collection, key -> new ArrayList<>()).add(entity);
		}
		return pack;
	}

	// ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
	// MANIFEST
	// ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

	private static PackManifest readManifest(String raw, Path source, List<String> warnings)
			throws PackException {
		JsonObject root;
		try {
			JsonElement element = JsonParser.parseString(raw);
			if (!element.isJsonObject())
				throw new PackException(MANIFEST + " must be a JSON object");
			root = element.getAsJsonObject();
		} catch (PackException broken) {
			throw broken;
		} catch (RuntimeException broken) {
			throw new PackException(MANIFEST + " is not valid JSON: " + broken.getMessage(), broken);
		}

		PackManifest manifest = new PackManifest();
		manifest.id = string(root, "id", null);
		manifest.name = string(root, "name", null);
		manifest.version = string(root, "version", null);
		manifest.author = string(root, "author", null);
		manifest.requiresRuntime = string(root, "requiresRuntime", null);

		if (root.has("formatVersion")) {
			// A fractional version such as 1.9 is truncated by the cast to 1; a non-numeric value
			// falls back to 1.
			manifest.formatVersion = (int) number(root, "formatVersion", 1);
		} else {
			warn(warnings, MANIFEST + " has no formatVersion, assuming " + SUPPORTED_FORMAT_VERSION);
			manifest.formatVersion = SUPPORTED_FORMAT_VERSION;
		}
		// The newer-version refusal runs before the id is checked, so the message falls back to
		// the source path when no id was given.
		if (manifest.formatVersion > SUPPORTED_FORMAT_VERSION)
			throw new PackException("pack \"" + (manifest.id == null ? source : manifest.id)
					+ "\" is written in pack format version " + manifest.formatVersion
					+ ", and this runtime reads up to version " + SUPPORTED_FORMAT_VERSION
					+ ": update VelneFen on this server to load it");
		// Zero or negative versions are coerced rather than refused, keeping old or careless
		// manifests loadable.
		if (manifest.formatVersion < 1) {
			warn(warnings, MANIFEST + " declares formatVersion " + manifest.formatVersion
					+ ", reading it as version " + SUPPORTED_FORMAT_VERSION);
			manifest.formatVersion = SUPPORTED_FORMAT_VERSION;
		}

		if (manifest.id == null || manifest.id.trim().isEmpty()) {
			manifest.id = fallbackId(source);
			warn(warnings, MANIFEST + " has no id, using \"" + manifest.id + "\" taken from the "
					+ "file name: entities are namespaced by it, set it explicitly");
		}
		// Trimmed before validation so a padded id like " tools " is checked and stored as
		// "tools".
		manifest.id = manifest.id.trim();
		String problem = PackManifest.idProblem(manifest.id);
		if (problem != null)
			throw new PackException("pack at " + source + " cannot be called \"" + manifest.id
					+ "\" in " + MANIFEST + ": " + problem);

		manifest.uses = strings(root, "uses");
		manifest.capabilities = strings(root, "capabilities");

		for (String key : root.keySet())
			if (!MANIFEST_KEYS.contains(key))
				warn(warnings, MANIFEST + ": unknown key \"" + key + "\" ignored");
		return manifest;
	}

	// ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
	// ENTITY
	// ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

	/** Parse one content file, or null when it is too broken to be an entity at all. */
	private static ContentEntity readEntity(String raw, String packId, String collection, String fileId,
			String where, List<String> warnings) {
		JsonObject root;
		try {
			JsonElement element = JsonParser.parseString(raw);
			if (!element.isJsonObject()) {
				warn(warnings, where + " is not a JSON object, skipped");
				return null;
			}
			root = element.getAsJsonObject();
		} catch (RuntimeException broken) {
			warn(warnings, where + " is not valid JSON, skipped: " + broken.getMessage());
			return null;
		}

		ContentEntity entity = new ContentEntity();
		entity.packId = packId;
		// An id or kind written as a number or boolean is read through its text, and a missing one
		// falls back to the file name or the singular collection name.
		entity.id = string(root, "id", fileId);
		entity.kind = string(root, "kind", singular(collection));

		if (root.has("fields") && root.get("fields").isJsonObject())
			entity.fields = toMap(root.getAsJsonObject("fields"), 0, warnings, where);
		else {
			entity.fields = new LinkedHashMap<>();
			if (root.has("fields"))
				warn(warnings, where + ": \"fields\" is not an object, ignored");
		}

		// Unknown top-level keys are kept as fields, so a file that leaves out the fields wrapper
		// still loads.
		for (String key : root.keySet())
			if (!ENTITY_KEYS.contains(key)) {
				warn(warnings, where + ": unknown key \"" + key + "\" kept as a field");
				// Stray keys are added after the fields object, so a top-level key overwrites a
				// same-named entry from "fields".
				entity.fields.put(key, toJava(root.get(key), 0, warnings, where));
			}

		entity.graph = readGraph(root.get("graph"), where, warnings);
		return entity;
	}

	// ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
	// GRAPH
	// ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
	/**
	 * All the shapes a graph comes in: an array of nodes, an object with a {@code nodes} array
	 * (optionally wrapped in {@code data}), or a map of node id to node.
	 */
	private static GraphSpec readGraph(JsonElement node, String where, List<String> warnings) {
		if (node == null || node.isJsonNull())
			return new GraphSpec();

		JsonArray skeleton = null;
		if (node.isJsonArray()) {
			skeleton = node.getAsJsonArray();
		} else if (node.isJsonObject()) {
			JsonObject object = node.getAsJsonObject();
			// Structured: the skeleton lives at data.nodes. `groups` is the OLD library format
			// and carries nothing for a pack.
			if (object.has("data") && object.get("data").isJsonObject()) {
				// The groups warning only fires for the structured shape; a keyed map with a
				// "groups" key would instead be read as a node named groups.
				if (object.has("groups"))
					warn(warnings, where + ": \"graph.groups\" is the old library group format "
							+ "and is ignored");
				object = object.getAsJsonObject("data");
			}
			// An object without a nodes array is taken as a keyed map, so every other key,
			// including a stray "data" that is not an object, is read as a node.
			if (object.has("nodes") && object.get("nodes").isJsonArray())
				skeleton = object.getAsJsonArray("nodes");
			else {
				// Keyed map: node id to node.
				GraphSpec spec = new GraphSpec();
				for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
					NodeSpec parsed = readNode(entry.getKey(), entry.getValue(), where, warnings);
					if (parsed != null)
						spec.nodes.put(parsed.id, parsed);
				}
				return spec;
			}
		} else {
			warn(warnings, where + ": \"graph\" is neither an object nor an array, read as empty");
			return new GraphSpec();
		}

		GraphSpec spec = new GraphSpec();
		for (int i = 0; i < skeleton.size(); i++) {
			NodeSpec parsed = readNode(null, skeleton.get(i), where, warnings);
			if (parsed == null)
				continue;
			// The later duplicate replaces the earlier one in the map, so only one node per id
			// survives.
			if (spec.nodes.put(parsed.id, parsed) != null)
				warn(warnings, where + ": two nodes share the id \"" + parsed.id
						+ "\", the later one wins and every cable to that id is now ambiguous");
		}
		return spec;
	}

	/**
	 * One node, in every spelling accepted: {@code id} or the map key, {@code x/y} or a
	 * {@code position} object, {@code exec_out} as one id or a list, {@code exec_outs} as a pin map.
	 * Only the FLOOR of a node is demanded: an id and a type.
	 */
	private static NodeSpec readNode(String mapKey, JsonElement element, String where, List<String> warnings) {
		if (element == null || !element.isJsonObject()) {
			warn(warnings, where + ": node \"" + mapKey + "\" is not an object, skipped");
			return null;
		}
		JsonObject object = element.getAsJsonObject();

		NodeSpec node = new NodeSpec();
		// An explicit "id" field overrides the map key; the key is only the fallback.
		node.id = string(object, "id", mapKey);
		if (node.id == null || node.id.trim().isEmpty()) {
			warn(warnings, where + ": a node has no id, skipped: every cable in a graph names one");
			return null;
		}
		node.type = string(object, "type", null);
		if (node.type == null || node.type.trim().isEmpty()) {
			warn(warnings, where + ": node " + node.id + " has no type, skipped");
			return null;
		}

		if (object.has("position") && object.get("position").isJsonObject()) {
			JsonObject at = object.getAsJsonObject("position");
			// A position object wins over top-level x and y; missing or non-numeric coordinates
			// read as 0.
			node.x = (float) number(at, "x", 0);
			node.y = (float) number(at, "y", 0);
		} else {
			node.x = (float) number(object, "x", 0);
			node.y = (float) number(object, "y", 0);
		}

		// exec_out is the main out, stored under the pin "exec"; exec_outs holds the named pins.
		readExec(object.get("exec_out"), "exec", node, where, warnings);
		JsonElement outs = object.get("exec_outs");
		if (outs != null && outs.isJsonObject())
			for (Map.Entry<String, JsonElement> pin : outs.getAsJsonObject().entrySet())
				readExec(pin.getValue(), pin.getKey(), node, where, warnings);

		JsonElement inputs = object.get("inputs");
		if (inputs != null && inputs.isJsonObject()) {
			for (Map.Entry<String, JsonElement> pin : inputs.getAsJsonObject().entrySet())
				node.inputs.put(pin.getKey(), readInput(pin.getValue(), 0, warnings, where + ": node " + node.id));
		} else if (inputs != null && !inputs.isJsonNull())
			warn(warnings, where + ": node " + node.id
					+ " has an \"inputs\" that is not an object, so this node runs with every pin empty");

		if (object.has("data")) {
			JsonElement data = object.get("data");
			if (data != null && data.isJsonObject()) {
				JsonObject fields = data.getAsJsonObject();
				for (String key : fields.keySet())
					node.data.put(key, toJava(fields.get(key), 0, warnings, where + ": node " + node.id));
			} else if (data != null && !data.isJsonNull())
				warn(warnings, where + ": node " + node.id + " has a \"data\" that is not an object, ignored");
		}

		// Cosmetic keys are ignored silently; any other unknown key is named.
		for (String key : object.keySet())
			if (!NODE_KEYS.contains(key) && !NODE_COSMETIC_KEYS.contains(key))
				warn(warnings, where + ": node " + node.id + " has unknown key \"" + key
						+ "\", ignored");
		return node;
	}

	/** One exec pin value: a single id or a pure id array, into node.exec under pin. */
	private static void readExec(JsonElement value, String pin, NodeSpec node, String where,
			List<String> warnings) {
		if (value == null || value.isJsonNull())
			return;
		List<String> ids = new ArrayList<>();
		if (value.isJsonArray()) {
			for (JsonElement id : value.getAsJsonArray())
				if (id != null && id.isJsonPrimitive())
					ids.add(id.getAsString());
				else
					warn(warnings, where + ": node " + node.id + " exec pin \"" + pin
							+ "\" holds something that is not a node id, dropped");
		} else if (value.isJsonPrimitive()) {
			ids.add(value.getAsString());
		} else {
			warn(warnings, where + ": node " + node.id + " exec pin \"" + pin
					+ "\" is neither a list nor an id, ignored");
			return;
		}
		// An empty list stores nothing, so a pin with no usable ids is absent rather than present
		// and empty.
		if (!ids.isEmpty())
			node.exec.put(pin, ids);
	}

	/**
	 * One value slot: a bare primitive, a cable, a sub-node, or the long {@code {value}} form.
	 * Anything else reads as {@link InputSpec.Empty}, and so does a sub-node nested deeper than
	 * {@link #MAX_JSON_DEPTH}, with a warning.
	 */
	private static InputSpec readInput(JsonElement value, int depth, List<String> warnings, String where) {
		if (value == null || value.isJsonNull())
			return InputSpec.Empty.INSTANCE;
		if (value.isJsonPrimitive())
			return new InputSpec.Literal(value.getAsJsonPrimitive().getAsString());
		if (!value.isJsonObject())
			return InputSpec.Empty.INSTANCE;

		JsonObject object = value.getAsJsonObject();

		// Cable: "node" or "node:output", split at the last colon.
		JsonElement cable = object.get("cable");
		if (cable != null && cable.isJsonPrimitive()) {
			String raw = cable.getAsString();
			// Splitting at the last colon keeps node ids that contain colons: "a:b:out" is node
			// "a:b", output "out".
			int colon = raw.lastIndexOf(':');
			return colon < 0 ? new InputSpec.Cable(raw, null)
					: new InputSpec.Cable(raw.substring(0, colon), raw.substring(colon + 1));
		}
		JsonElement subNode = object.get("subNode");
		if (subNode != null && subNode.isJsonObject()) {
			if (depth >= MAX_JSON_DEPTH) {
				warn(warnings, where + ": an input nests sub-nodes more than " + MAX_JSON_DEPTH
						+ " levels deep, read as empty from there down");
				return InputSpec.Empty.INSTANCE;
			}
			JsonObject sub = subNode.getAsJsonObject();
			Map<String, InputSpec> inputs = new LinkedHashMap<>();
			JsonElement subInputs = sub.get("inputs");
			if (subInputs != null && subInputs.isJsonObject())
				for (Map.Entry<String, JsonElement> pin : subInputs.getAsJsonObject().entrySet())
					inputs.put(pin.getKey(), readInput(pin.getValue(), depth + 1, warnings, where));
			Map<String, Object> data = new LinkedHashMap<>();
			JsonElement subData = sub.get("data");
			if (subData != null && subData.isJsonObject())
				for (Map.Entry<String, JsonElement> field : subData.getAsJsonObject().entrySet())
					data.put(field.getKey(), toJava(field.getValue(), 0, new ArrayList<>(), ""));
			return new InputSpec.SubNode(string(sub, "type", null), inputs, data,
					string(sub, "output", null));
		}
		JsonElement literal = object.get("value");
		if (literal != null && literal.isJsonPrimitive())
			return new InputSpec.Literal(literal.getAsJsonPrimitive().getAsString());
		return InputSpec.Empty.INSTANCE;
	}

	// ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
	// FILE TREES
	// ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

	/**
	 * Every JSON file under {@code root}, keyed by its forward-slash path relative to {@code root}.
	 * Not only under {@code content/}: the manifest is among them.
	 */
	private static Map<String, String> readDirectory(Path root) throws PackException {
		Map<String, String> out = new TreeMap<>();
		long[] remaining = { MAX_ARCHIVE_BYTES };
		int[] files = { 0 };
		try (Stream<Path> walk = Files.walk(root)) {
			// Regular files only, symbolic links not followed; collected before any file is read.
			List<Path> candidates = walk.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
					.toList();
			for (Path path : candidates) {
				String relative = root.relativize(path).toString().replace('\\', '/');
				if (!relative.toLowerCase(Locale.ROOT).endsWith(".json"))
					continue;
				// Only JSON files count against the bound.
				if (++files[0] > MAX_DIRECTORY_FILES)
					throw new PackException("the pack directory " + root + " holds more than "
							+ MAX_DIRECTORY_FILES + " JSON files, refusing to read it");
				long size = Files.size(path);
				// The recorded size is trusted here because the file is read as is, not inflated;
				// the refusal reports the smaller of the two limits that was hit.
				if (size > MAX_ENTRY_BYTES || size > remaining[0])
					throw new PackException(tooBig(root, relative, Math.min(MAX_ENTRY_BYTES, remaining[0])));
				remaining[0] -= size;
				out.put(relative, Files.readString(path, StandardCharsets.UTF_8));
			}
		} catch (IOException broken) {
			throw new PackException("cannot read the pack directory " + root + ": " + broken.getMessage(),
					broken);
		}
		return out;
	}

	/**
	 * Every JSON file in the archive, keyed by its path relative to the pack root. A pack may sit
	 * under a leading folder ({@code pack-x/pack.json}); that folder is the prefix and entries
	 * outside it are not read.
	 */
	private static Map<String, String> readArchive(Path source) throws PackException {
		Map<String, String> out = new TreeMap<>();
		// ONE budget for the whole archive, and every entry is charged against what is left of it.
		long[] budget = { MAX_ARCHIVE_BYTES };
		try {
			long size = Files.size(source);
			// The compressed file size is bounded first, so a huge archive is refused before its
			// central directory is opened.
			if (size > MAX_ARCHIVE_BYTES)
				throw new PackException("the pack archive " + source + " is " + size
						+ " bytes, more than the " + MAX_ARCHIVE_BYTES + " this reader will open, refusing to read it");
		} catch (IOException broken) {
			throw new PackException("cannot read the pack archive " + source + ": " + broken.getMessage(),
					broken);
		}
		try (ZipFile zip = new ZipFile(source.toFile())) {
			if (zip.size() > MAX_ARCHIVE_ENTRIES)
				throw new PackException("the pack archive " + source + " holds " + zip.size()
						+ " entries, more than the " + MAX_ARCHIVE_ENTRIES + " this reader will walk, refusing to read it");
			// The prefix scan runs over every entry and applies checkSafe first, so an archive
			// with an escaping path is refused even when that entry lies outside the pack folder.
			String prefix = archivePrefix(zip, source);
			// Also counted while walking, not only by the count taken up front.
			int entries = 0;
			for (Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements();) {
				ZipEntry entry = it.nextElement();
				// Counted again while walking, because the entry count reported up front and the
				// entries actually enumerated are separate readings of the archive.
				if (++entries > MAX_ARCHIVE_ENTRIES)
					throw new PackException("the pack archive " + source + " holds more than "
							+ MAX_ARCHIVE_ENTRIES + " entries, refusing to read it");
				String path = normalize(entry.getName());
				checkSafe(path, source);
				if (entry.isDirectory() || !path.startsWith(prefix))
					continue;
				String relative = path.substring(prefix.length());
				// Only JSON files are inflated.
				if (!relative.toLowerCase(Locale.ROOT).endsWith(".json"))
					continue;
				// The size the archive CLAIMS is only an early refusal. What inflates is what the
				// budget is charged with.
				long cap = Math.min(MAX_ENTRY_BYTES, budget[0]);
				// A recorded size of -1 (unknown) passes this test; readBounded still stops the
				// entry at the cap, so the early refusal only saves inflating a file that declares
				// itself too big.
				if (entry.getSize() > MAX_ENTRY_BYTES)
					throw new PackException(tooBig(source, relative, cap));
				byte[] bytes;
				try (InputStream in = zip.getInputStream(entry)) {
					bytes = readBounded(in, cap);
				}
				// A null result means the stream ran past the cap, not an empty file; an empty
				// entry returns a zero-length array and is kept.
				if (bytes == null)
					throw new PackException(tooBig(source, relative, cap));
				budget[0] -= bytes.length;
				out.put(relative, new String(bytes, StandardCharsets.UTF_8));
			}
		} catch (IOException broken) {
			throw new PackException("cannot read the pack archive " + source + ": " + broken.getMessage(),
					broken);
		}
		return out;
	}

	/**
	 * Where the pack sits in {@code zip}: "" at the root, else the folder of the shortest nested
	 * {@code pack.json}, else "" when there is none.
	 */
	private static String archivePrefix(ZipFile zip, Path source) throws PackException {
		String nested = null;
		for (Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements();) {
			String path = normalize(it.nextElement().getName());
			checkSafe(path, source);
			// A root-level manifest wins at once over any nested one, and the shortest nested path
			// is kept otherwise, so "a/pack.json" beats "a/b/pack.json".
			if (path.equals(MANIFEST))
				return "";
			if (path.endsWith("/" + MANIFEST) && (nested == null || path.length() < nested.length()))
				nested = path;
		}
		// With no manifest anywhere the prefix is "", and read() then fails for lack of pack.json
		// rather than this method throwing.
		return nested == null ? "" : nested.substring(0, nested.length() - MANIFEST.length());
	}

	/** An archive entry path with forward slashes, whatever slashes its builder used. */
	private static String normalize(String path) {
		return path == null ? "" : path.replace('\\', '/');
	}

	/** Refuses an entry path that is absolute, has a drive letter, or climbs out with "..". */
	private static void checkSafe(String path, Path source) throws PackException {
		// Paths are compared after backslashes become slashes, so "..\\x" is caught as "../x"; a
		// second character of ':' marks a drive letter such as "C:".
		boolean escapes = path.startsWith("/")
				|| (path.length() > 1 && path.charAt(1) == ':')
				|| path.equals("..") || path.startsWith("../")
				|| path.endsWith("/..") || path.contains("/../");
		if (escapes)
			throw new PackException("the pack archive " + source + " contains the entry \"" + path
					+ "\", which points outside its own root: refusing to read it");
	}

	/** The bytes of {@code in}, or null past {@code cap}: a zip's own sizes cannot be believed. */
	private static byte[] readBounded(InputStream in, long cap) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		long total = 0;
		for (int read; (read = in.read(buffer)) >= 0;) {
			total += read;
			// The total is checked before the bytes are kept, so memory never holds more than the
			// cap plus one buffer, whatever the entry claims.
			if (total > cap)
				return null;
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private static String tooBig(Path source, String relative, long cap) {
		return "the pack at " + source + " reads \"" + relative + "\" past the " + cap
				+ " bytes still allowed here (" + MAX_ENTRY_BYTES + " per file, "
				+ MAX_ARCHIVE_BYTES + " per pack), refusing to read it";
	}

	// ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
	// HELPERS
	// ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

	/**
	 * A JSON value as a natural Java value: a mutable {@code Map} and a {@code List} for the nested
	 * shapes, {@code Long} for integral numbers that fit, {@code Double} for other numbers.
	 *
	 * <p>Depth-bounded like every other read; without a warnings list, over-deep values are dropped
	 * without a report.
	 */
	static Object toJava(JsonElement element) {
		return toJava(element, 0, null, null);
	}

	static Object toJava(JsonElement element, int depth, List<String> warnings, String where) {
		if (element == null || element.isJsonNull())
			return null;
		// A value deeper than the depth bound reads as nothing from there down, and the reader keeps
		// going: a pack with one over-nested field still loads, the same way one unparseable file does.
		if (depth >= MAX_JSON_DEPTH && (element.isJsonArray() || element.isJsonObject())) {
			if (warnings != null)
				warn(warnings, where + ": a value nests more than " + MAX_JSON_DEPTH
						+ " levels deep, read as nothing from there down");
			return null;
		}
		if (element.isJsonPrimitive()) {
			JsonPrimitive primitive = element.getAsJsonPrimitive();
			if (primitive.isBoolean())
				return primitive.getAsBoolean();
			// Integers stay integers: a number written without a fraction or exponent reads as a
			// Long, decided from the text the file holds.
			if (primitive.isNumber()) {
				String text = primitive.getAsString();
				// A number like 12 reads as Long 12, while 12.0, 1e3 and 1E3 read as Double; a
				// value past the long range, such as 9223372036854775808, throws here and falls
				// through to a double.
				if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
					try {
						return Long.parseLong(text);
					} catch (NumberFormatException tooBig) {
						// Past long: read as a double below.
					}
				}
				return primitive.getAsDouble();
			}
			return primitive.getAsString();
		}
		if (element.isJsonArray()) {
			JsonArray array = element.getAsJsonArray();
			List<Object> out = new ArrayList<>(array.size());
			for (JsonElement item : array)
				out.add(toJava(item, depth + 1, warnings, where));
			return out;
		}
		return toMap(element.getAsJsonObject(), depth, warnings, where);
	}

	static Map<String, Object> toMap(JsonObject object) {
		return toMap(object, 0, null, null);
	}

	static Map<String, Object> toMap(JsonObject object, int depth, List<String> warnings, String where) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> entry : object.entrySet())
			out.put(entry.getKey(), toJava(entry.getValue(), depth + 1, warnings, where));
		return out;
	}

	private static boolean isNumber(JsonElement element) {
		return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber();
	}

	private static String string(JsonObject object, String key, String def) {
		JsonElement element = object.get(key);
		return element != null && element.isJsonPrimitive() ? element.getAsJsonPrimitive().getAsString() : def;
	}

	private static double number(JsonObject object, String key, double def) {
		JsonElement element = object.get(key);
		if (element == null || !element.isJsonPrimitive())
			return def;
		try {
			return element.getAsJsonPrimitive().getAsDouble();
		} catch (NumberFormatException notANumber) {
			return def;
		}
	}

	/** A list of ids, stable and without repeats. */
	private static List<String> strings(JsonObject object, String key) {
		List<String> out = new ArrayList<>();
		JsonElement element = object.get(key);
		if (element == null || !element.isJsonArray())
			return out;
		Set<String> seen = new LinkedHashSet<>();
		for (JsonElement item : element.getAsJsonArray())
			if (item != null && item.isJsonPrimitive())
				seen.add(item.getAsJsonPrimitive().getAsString());
		out.addAll(seen);
		return out;
	}

	private static void warn(List<String> warnings, String message) {
		// One extra line is added at the bound, so the list holds at most 201 entries and later
		// calls add nothing.
		if (warnings.size() < MAX_WARNINGS)
			warnings.add(message);
		else if (warnings.size() == MAX_WARNINGS)
			warnings.add("more than " + MAX_WARNINGS + " warnings, the rest are suppressed");
	}

	private static String stripJson(String fileName) {
		String lower = fileName.toLowerCase(Locale.ROOT);
		return lower.endsWith(".json") ? fileName.substring(0, fileName.length() - ".json".length())
				: fileName;
	}

	private static String singular(String collection) {
		// Drops one trailing "s" from a collection name to get a kind.
		return collection != null && collection.length() > 1 && collection.endsWith("s")
				? collection.substring(0, collection.length() - 1)
				: collection;
	}

	private static String fallbackId(Path source) {
		String name = source.getFileName() == null ? "pack" : source.getFileName().toString();
		int dot = name.lastIndexOf('.');
		// A leading dot is not treated as an extension, so ".hidden" keeps its whole name.
		if (dot > 0)
			name = name.substring(0, dot);
		name = name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "_")
				.replaceAll("^-+", "");
		if (name.length() > 64)
			name = name.substring(0, 64);
		if (name.isEmpty())
			return "pack";
		// A name that still breaks the id rules gets "_pack" appended and is checked again by the
		// caller.
		return PackManifest.idProblem(name) == null ? name : name + "_pack";
	}
}

package app.velnefen.plugin;

import app.velnefen.core.value.Values;
import app.velnefen.platform.StateService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Keeps what scripts save, in one JSON file per pack under the plugin's data folder.
 * A value saved against a player is keyed by that player's UUID, not their name. A file is written
 * to a temporary file first and then moved into place.
 *
 * <pre>{@code
 * data/
 *   inventory.json
 *     {"version": 2,
 *      "server":  {"maintenance": true},
 *      "players": {"0c0a…-uuid": {"ticks": 4131}},
 *      "names":   {"0c0a…-uuid": "<name>"},
 *      "owners":  {"world:ab12cd34": {"visits": 7}}}
 * }</pre>
 */
public final class JsonStateStore implements StateService {

  /** The folder, under the plugin's, holding one file per pack. */
  public static final String DATA_DIR = "data";
  /** Current on-disk shape. */
  public static final int FORMAT = 2;
  /** Most keys one owner may hold; a write past it is let go. */
  public static final int MAX_KEYS = 200;

  /** Longest saved value, in characters, a key may hold once written to JSON. */
  public static final int MAX_VALUE_CHARS = 4096;
  /** Deepest a saved value is kept nested; anything deeper is saved as text. */
  public static final int MAX_DEPTH = 32;
  /** Most rows a top scoreboard will hold, however many a graph asks for. */
  public static final int MAX_TOP = 100;
  /** Most owners one pack may hold values for. */
  public static final int MAX_OWNERS = 5000;

  /**
   * HTML escaping is off, so characters such as < and & are written as they are and the length
   * checked against MAX_VALUE_CHARS is the length actually saved.
   */
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  private final Path directory;
  private final Logger log;
  /**
   * Keyed by the lowercased pack id; each PackData is read from disk the first time its pack is
   * touched and then kept until reset.
   */
  private final Map<String, PackData> packs = new ConcurrentHashMap<>();

  /**
   * Whether anything has been saved against an owner that can vanish. Once set it stays set.
   */
  private volatile boolean vanishing;

  public JsonStateStore(Path dataFolder, Logger log) {
    this.directory = dataFolder.resolve(DATA_DIR);
    this.log = log == null ? Logger.getLogger("VelneFen") : log;
  }

  @Override public Object get(String packId, Owner owner, String key) {
    String k = clean(key);
    if (k.isEmpty() || owner == null) { return null; }
    return data(packId).values(owner, false).map(m -> m.get(k)).orElse(null);
  }

  @Override public boolean has(String packId, Owner owner, String key) {
    String k = clean(key);
    return !k.isEmpty() && owner != null && data(packId).values(owner, false)
      .map(m -> m.containsKey(k)).orElse(false);
  }

  @Override public java.util.List<Entry> top(String packId, String key, int count) {
    String k = clean(key);
    // The row count is clamped to 1..MAX_TOP, so a count of 0 or less still asks for one row and
    // 500 asks for 100.
    int n = Math.max(1, Math.min(count, MAX_TOP));
    if (k.isEmpty()) { return java.util.List.of(); }
    PackData data = data(packId);
    java.util.List<Entry> rows = new java.util.ArrayList<>();
    // Only player values are ranked; server and other owners are never listed on a scoreboard.
    for (Map.Entry<UUID, Map<String, Object>> row : data.players.entrySet()) {
      Object v = row.getValue().get(k);
      if (!Values.isNumber(v)) { continue; }
      rows.add(new Entry(row.getKey(), data.nameOf(row.getKey()), Values.asDouble(v)));
    }
    // Highest first; rows whose value is not a number were skipped above, so a player missing the
    // key never appears.
    rows.sort(java.util.Comparator.comparingDouble(Entry::value).reversed());
    // The list returned is a copy, so a caller cannot change what later calls see.
    return rows.size() <= n ? java.util.List.copyOf(rows) : java.util.List.copyOf(rows.subList(0, n));
  }

  @Override public boolean tracksVanishing() { return vanishing; }

  @Override public boolean set(String packId, Owner owner, String key, Object value) {
    String k = clean(key);
    if (k.isEmpty() || owner == null) { return false; }
    PackData data = data(packId);
    // A null value removes the key, and counts as success even when nothing was held; only an
    // actual removal marks the pack for saving.
    if (value == null) {
      data.values(owner, false).ifPresent(m -> { if (m.remove(k) != null) { data.dirty = true; } });
      return true;
    }
    // Asking with create set may make a new owner map, which is where the MAX_OWNERS limit is
    // enforced.
    Optional<Map<String, Object>> slot = data.values(owner, true);
    if (slot.isEmpty()) {
      log.warning("[" + packId + "] already holds values for " + MAX_OWNERS
          + " owners, so \"" + k + "\" was not written for " + owner
          + ". A graph saving something on every mob it spawns is the usual cause.");
      return false;
    }
    Map<String, Object> m = slot.get();
    // Overwriting a key that already exists is always allowed; only a new key is refused at
    // MAX_KEYS.
    if (!m.containsKey(k) && m.size() >= MAX_KEYS) {
      log.warning("[" + packId + "] already holds " + MAX_KEYS + " keys for " + owner
          + ", so \"" + k + "\" was not written. A graph writing keys in a loop is the usual cause.");
      return false;
    }
    // Infinite and NaN values cannot be written as JSON numbers.
    if (value instanceof Number num && !Double.isFinite(num.doubleValue())) {
      log.warning("[" + packId + "] \"" + k + "\" was not written for " + owner + ": " + num
          + " is not a number that can be saved");
      return false;
    }
    // The value is converted before its length is measured, so the limit applies to what is
    // written, not to what was passed in.
    Object stored = storableWithinLimit(value);
    if (stored == null) {
      log.warning("[" + packId + "] the value of \"" + k + "\" is longer than "
        + MAX_VALUE_CHARS + " characters and was not written");
      return false;
    }
    m.put(k, stored);
    data.dirty = true;
    // Only a successful write can set the vanishing flag, and the flag is never cleared.
    noteVanishing(owner);
    return true;
  }

  @Override public double add(String packId, Owner owner, String key, double delta) {
    String k = clean(key);
    if (k.isEmpty() || owner == null) { return 0; }
    PackData data = data(packId);
    Optional<Map<String, Object>> slot = data.values(owner, true);
    if (slot.isEmpty()) {
      log.warning("[" + packId + "] already holds values for " + MAX_OWNERS
          + " owners, so \"" + k + "\" was not added to for " + owner);
      return 0;
    }
    // As in set, only a new key is refused at MAX_KEYS.
    if (!slot.get().containsKey(k) && slot.get().size() >= MAX_KEYS) {
      log.warning("[" + packId + "] already holds " + MAX_KEYS + " keys for " + owner
          + ", so \"" + k + "\" was not added to. A graph writing keys in a loop is the usual cause.");
      return 0;
    }
    // A one-element array lets the lambda report a refusal, since it cannot assign to a local.
    boolean[] refused = { false };
    // compute on the ConcurrentHashMap makes the read and the add one step for this key, so two
    // adds at once are not lost.
    Object now = slot.get().compute(k, (name, held) -> {
      // A missing or non-numeric value counts as 0, so adding 5 to text "abc" stores 5.0.
      double current = Values.isNumber(held) ? Values.asDouble(held) : 0;
      double next = current + delta;
      // Returning the held value leaves the entry as it was; with Double.MAX_VALUE held, adding
      // Double.MAX_VALUE gives infinity and is refused.
      if (!Double.isFinite(next)) { refused[0] = true; return held; }
      return next;
    });
    if (refused[0]) {
      log.warning("[" + packId + "] \"" + k + "\" was not added to for " + owner
        + ": adding " + delta + " does not leave a number that can be saved");
      return Values.isNumber(now) ? Values.asDouble(now) : 0;
    }
    data.dirty = true;
    noteVanishing(owner);
    return Values.asDouble(now);
  }

  @Override public void remember(String packId, UUID player, String name) {
    if (player == null || name == null || name.isEmpty()) { return; }
    PackData data = data(packId);
    // Map.put returns the earlier name, so the pack is marked for saving only when the name is new
    // or has changed.
    if (!name.equals(data.names.put(player, name))) { data.dirty = true; }
  }

  @Override public int forget(Owner owner) {
    // Server values are never wiped this way; they outlive any one owner.
    if (owner == null || owner.kind() == Owner.Kind.SERVER) { return 0; }
    int wiped = 0;
    // Returns how many packs held values for the owner, not how many keys were removed.
    for (PackData data : packs.values()) {
      if (data.forget(owner)) { wiped++; }
    }
    return wiped;
  }

  @Override public synchronized void flush() {
    for (PackData data : packs.values()) {
      if (!data.dirty) { continue; }
      if (data.unreadable != null) {
        // A file that could not be read is never written over; the warning is logged once.
        if (!data.saidUnsaved) {
          data.saidUnsaved = true;
          log.warning("[" + data.packId + "] has changes that are NOT being saved: its data file "
            + "could not be read (" + data.unreadable + "). Fix the file and run /velnefen reload; "
            + "the copy next to it is what it held.");
        }
        continue;
      }
      // Clearing the flag before writing means a set made during the write sets it again and is
      // saved next time; clearing it afterwards would lose that change.
      data.dirty = false; // cleared before the write, so a change made meanwhile asks for another.
      try {
        Files.createDirectories(directory);
        Path file = PackFiles.of(directory, data.packId, ".json");
        Path tmp = PackFiles.of(directory, data.packId, ".json.tmp");
        // Writing the whole file to .tmp and then moving it over the old one means a failed write
        // leaves the previous file in place.
        Files.writeString(tmp, GSON.toJson(data.toJson()), StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException | RuntimeException e) {
        // The flag is set again so the next flush tries the write once more.
        data.dirty = true;
        log.warning("[" + data.packId + "] its saved data could not be written: " + e);
      }
    }
  }

  /** Drops everything kept in memory, after one last save. */
  public synchronized void reset() {
    flush();
    packs.clear();
  }

  /**
   * Drops every pack whose data file could not be read, so the next access reads the file again.
   * Returns how many were dropped.
   */
  public synchronized int retryUnreadable() {
    int retried = 0;
    for (Map.Entry<String, PackData> entry : packs.entrySet()) {
      if (entry.getValue().unreadable == null) { continue; }
      // The two-argument remove takes the entry out only if it still maps to this same PackData.
      if (packs.remove(entry.getKey(), entry.getValue())) { retried++; }
    }
    return retried;
  }

  /** Notes that a value was saved against an owner that can vanish. */
  private void noteVanishing(Owner owner) {
    if (owner.vanishing()) { vanishing = true; }
  }

  private PackData data(String packId) {
    // packs' keys are lowercase, and so must the lookup be, whatever case a graph called it by.
    String id = packId == null ? "" : packId.toLowerCase(java.util.Locale.ROOT);
    // computeIfAbsent reads each pack's file at most once at a time; a failed read is kept as an
    // empty PackData marked unreadable, not retried.
    return packs.computeIfAbsent(id, this::read);
  }

  private PackData read(String packId) {
    PackData data = new PackData(packId);
    Path file;
    try {
      file = PackFiles.of(directory, packId, ".json");
    } catch (IllegalArgumentException refused) {
      // The pack id cannot name a data file, so nothing is read or saved for it.
      data.unreadable = refused.getMessage();
      log.warning("[" + packId + "] " + refused.getMessage() + ": nothing it saves is kept");
      return data;
    }
    // A missing or blank file is a new pack, not an error, and it may later be written.
    if (!Files.exists(file)) { return data; }
    try {
      String text = Files.readString(file, StandardCharsets.UTF_8);
      if (text.isBlank()) { return data; }
      JsonElement root = JsonParser.parseString(text);
      if (root == null || !root.isJsonObject()) {
        throw new IllegalStateException("the file is not a JSON object");
      }
      data.fromJson(root.getAsJsonObject());
      // A file already holding values for an entity or block sets the flag as soon as it is read.
      if (data.holdsVanishing()) { vanishing = true; }
      return data;
    } catch (IOException | RuntimeException e) {
      // A fresh PackData is used so nothing half-read by fromJson is kept and later saved over the
      // file.
      PackData empty = new PackData(packId);
      empty.unreadable = file.getFileName() + ": " + e.getMessage();
      log.severe("[" + packId + "] its saved data could not be read (" + file + "): " + e
        + ". It runs empty and NOTHING is saved for it until the file is fixed and"
        + " /velnefen reload is run." + setAside(file));
      return empty;
    }
  }

  /**
   * Copies the unreadable file to one side, with a timestamp, and says where the copy is.
   */
  private String setAside(Path file) {
    String stamp = java.time.LocalDateTime.now()
      .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
    // The timestamp goes down to seconds; a second failure in the same second replaces that copy.
    Path copy = file.resolveSibling(file.getFileName() + ".corrupt-" + stamp);
    try {
      Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
      return " A copy is at " + copy.getFileName() + ".";
    } catch (IOException | RuntimeException e) {
      return " (No copy could be made: " + e + ".)";
    }
  }

  /**
   * The storable form of a value, or null when its JSON is longer than {@link #MAX_VALUE_CHARS}.
   */
  private static Object storableWithinLimit(Object value) {
    Object saved = storable(value, 0);
    // The limit is measured on the JSON text, so a 4096-character string fails because its quotes
    // make it 4098.
    return GSON.toJson(saved).length() > MAX_VALUE_CHARS ? null : saved;
  }

  /**
   * A copy of {@code value} made only of numbers, booleans, strings, maps and lists. Non-finite
   * numbers become null, and anything nested deeper than {@link #MAX_DEPTH} is saved as its text.
   */
  private static Object storable(Object value, int depth) {
    // A non-finite number nested inside a map is dropped, and inside a list it becomes a JSON
    // null.
    if (value instanceof Number num && !Double.isFinite(num.doubleValue())) { return null; }
    if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) {
      return value;
    }
    // The depth check comes after the scalar cases, so a scalar is kept as it is at any depth.
    if (depth >= MAX_DEPTH) { return Values.asString(value); }
    if (value instanceof Map<?, ?> map) {
      // Keys are saved as their text.
      Map<String, Object> kept = new LinkedHashMap<>();
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        Object held = storable(entry.getValue(), depth + 1);
        // An entry whose value cannot be stored is left out.
        if (held != null) { kept.put(String.valueOf(entry.getKey()), held); }
      }
      return kept;
    }
    if (value instanceof Iterable<?> items) {
      java.util.List<Object> kept = new java.util.ArrayList<>();
      for (Object item : items) { kept.add(storable(item, depth + 1)); }
      return kept;
    }
    // Anything else is saved as its text.
    return Values.asString(value);
  }

  private static String clean(String key) {
    return key == null ? "" : key.trim();
  }

  /** What one pack has kept. */
  private static final class PackData {
    final String packId;
    final Map<String, Object> server = new ConcurrentHashMap<>();
    final Map<UUID, Map<String, Object>> players = new ConcurrentHashMap<>();
    final Map<UUID, String> names = new ConcurrentHashMap<>();
    final Map<String, Map<String, Object>> owners = new ConcurrentHashMap<>();
    volatile boolean dirty;
    /** Why this pack's data file would not be read, or null when it was (or held nothing). */
    volatile String unreadable;
    /** Whether the warning for an unreadable file has already been logged, so it is logged once. */
    volatile boolean saidUnsaved;

    PackData(String packId) { this.packId = packId; }

    String nameOf(UUID player) {
      String name = names.get(player);
      return name == null ? player.toString() : name;
    }

    /**
     * The map behind an owner. With {@code create} it is made when missing, unless the pack already
     * holds {@link #MAX_OWNERS} owners; empty when there is no map.
     */
    Optional<Map<String, Object>> values(Owner owner, boolean create) {
      switch (owner.kind()) {
        case SERVER:
          return Optional.of(server);
        case PLAYER:
          UUID uuid = owner.uuid();
          if (uuid == null) { return Optional.empty(); }
          // Without create, a missing player yields an empty Optional rather than a new map.
          return Optional.ofNullable(create
            ? players.computeIfAbsent(uuid, id -> new ConcurrentHashMap<>()) : players.get(uuid));
        default:
          String key = owner.storageKey();
          Map<String, Object> held = owners.get(key);
          if (held == null && create) {
            // The size check and the insert are two steps, so concurrent creators can go slightly
            // past MAX_OWNERS; player maps have no owner limit at all.
            if (owners.size() >= MAX_OWNERS) { return Optional.empty(); }
            held = owners.computeIfAbsent(key, id -> new ConcurrentHashMap<>());
          }
          return Optional.ofNullable(held);
      }
    }

    boolean forget(Owner owner) {
      Map<String, Object> wiped = owner.kind() == Owner.Kind.PLAYER
        ? (owner.uuid() == null ? null : players.remove(owner.uuid())) : owners.remove(owner.storageKey());
      // An owner whose map was empty counts as not wiped and does not mark the pack for saving.
      if (wiped == null || wiped.isEmpty()) { return false; }
      dirty = true;
      return true;
    }

    /** Whether any owner's storage key names an entity or a block. */
    boolean holdsVanishing() {
      for (String key : owners.keySet()) {
        if (key.startsWith("entity:") || key.startsWith("block:")) { return true; }
      }
      return false;
    }

    JsonObject toJson() {
      JsonObject root = new JsonObject();
      root.addProperty("version", FORMAT);
      // Maps are copied before serialising so Gson iterates a snapshot rather than a map that may
      // still be changing.
      root.add("server", GSON.toJsonTree(new LinkedHashMap<>(server)));
      Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
      for (Map.Entry<UUID, Map<String, Object>> row : players.entrySet()) {
        // Owners left with no keys are not written, so they disappear on the next load.
        if (!row.getValue().isEmpty()) { byId.put(row.getKey().toString(), new LinkedHashMap<>(row.getValue())); }
      }
      root.add("players", GSON.toJsonTree(byId));
      Map<String, String> asText = new LinkedHashMap<>();
      for (Map.Entry<UUID, String> name : names.entrySet()) {
        // Only the names of players that still have values are written.
        if (byId.containsKey(name.getKey().toString())) { asText.put(name.getKey().toString(), name.getValue()); }
      }
      root.add("names", GSON.toJsonTree(asText));
      Map<String, Map<String, Object>> rest = new LinkedHashMap<>();
      for (Map.Entry<String, Map<String, Object>> row : owners.entrySet()) {
        if (!row.getValue().isEmpty()) { rest.put(row.getKey(), new LinkedHashMap<>(row.getValue())); }
      }
      root.add("owners", GSON.toJsonTree(rest));
      return root;
    }

    void fromJson(JsonObject root) {
      readInto(root, "server", server);
      JsonElement playerBlock = root.get("players");
      if (playerBlock != null && playerBlock.isJsonObject()) {
        for (Map.Entry<String, JsonElement> row : playerBlock.getAsJsonObject().entrySet()) {
          UUID uuid = uuid(row.getKey());
          if (uuid == null || !row.getValue().isJsonObject()) { continue; }
          Map<String, Object> into = new ConcurrentHashMap<>();
          readInto(row.getValue().getAsJsonObject(), null, into);
          // Rows whose key is not a UUID, or whose value is not an object, are dropped and will be
          // gone after the next save.
          players.put(uuid, into);
        }
      }
      JsonElement ownerBlock = root.get("owners");
      if (ownerBlock != null && ownerBlock.isJsonObject()) {
        for (Map.Entry<String, JsonElement> row : ownerBlock.getAsJsonObject().entrySet()) {
          if (!row.getValue().isJsonObject()) { continue; }
          Map<String, Object> into = new ConcurrentHashMap<>();
          readInto(row.getValue().getAsJsonObject(), null, into);
          owners.put(row.getKey(), into);
        }
      }
      JsonElement nameBlock = root.get("names");
      if (nameBlock != null && nameBlock.isJsonObject()) {
        for (Map.Entry<String, JsonElement> row : nameBlock.getAsJsonObject().entrySet()) {
          UUID uuid = uuid(row.getKey());
          if (uuid == null || !row.getValue().isJsonPrimitive()) { continue; }
          names.put(uuid, row.getValue().getAsString());
        }
      }
    }

    private static void readInto(JsonObject root, String member, Map<String, Object> into) {
      // With a null member the object itself is read; a member missing or not an object reads as
      // nothing.
      JsonObject block = member == null ? root
        : (root.get(member) != null && root.get(member).isJsonObject()) ? root.getAsJsonObject(member) : null;
      if (block == null) { return; }
      for (Map.Entry<String, JsonElement> row : block.entrySet()) {
        Object value = value(row.getValue());
        if (value != null) { into.put(row.getKey(), value); }
      }
    }

    private static Object value(JsonElement element) {
      // Nulls are left out of maps but kept as null items in lists, which keeps list positions.
      if (element == null || element.isJsonNull()) { return null; }
      if (element.isJsonObject()) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> row : element.getAsJsonObject().entrySet()) {
          Object value = value(row.getValue());
          if (value != null) { object.put(row.getKey(), value); }
        }
        return object;
      }
      if (element.isJsonArray()) {
        java.util.List<Object> array = new java.util.ArrayList<>();
        for (JsonElement item : element.getAsJsonArray()) { array.add(value(item)); }
        return array;
      }
      if (!element.isJsonPrimitive()) { return null; }
      JsonPrimitive primitive = element.getAsJsonPrimitive();
      if (primitive.isBoolean()) { return primitive.getAsBoolean(); }
      // Every number is read back as a double, so a saved 7 comes back as 7.0.
      if (primitive.isNumber()) { return primitive.getAsDouble(); }
      return primitive.getAsString();
    }

    private static UUID uuid(String text) {
      try { return UUID.fromString(text); } catch (IllegalArgumentException notAnId) { return null; }
    }
  }

  /* ------------------------------ scoreboard rows ------------------------------ */

  /** The names of {@code rows}, in the order given. */
  public static java.util.List<String> names(java.util.List<Entry> rows) {
    java.util.List<String> names = new java.util.ArrayList<>(rows.size());
    for (Entry row : rows) { names.add(row.name()); }
    return names;
  }

  /** The values of {@code rows}, in the order given. */
  public static java.util.List<Object> values(java.util.List<Entry> rows) {
    java.util.List<Object> values = new java.util.ArrayList<>(rows.size());
    for (Entry row : rows) { values.add(row.value()); }
    return values;
  }
}

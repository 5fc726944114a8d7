package app.velnefen.core.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The pins of each node type, by name, read from the nodes document.
 *
 * <p>A graph saved from the editor names its pins; this table turns those
 * names into the indices the run addresses them by. Which handler runs a
 * node lives in {@link NodeRegistry}, and {@link #disagreementsWith} reports
 * where the two do not describe the same set of types.
 */
public final class PinTable {
    /**
     * One node type's pins.
     *
     * <p>{@code inputs} and {@code outputs} hold names; a pin's index is its
     * position in the list.
     */
    public record Entry(String type, String kind, List<String> inputs, List<String> outputs,
                        List<String> execOutputs, boolean instancePins) {
        /** Index of a data input by name, {@code -1} when the node has no such pin. */
        public int input(String name) {
            return inputs.indexOf(name);
        }

        /** Index of a data output by name, {@code -1} when the node has no such pin. */
        public int output(String name) {
            return outputs.indexOf(name);
        }

        /**
         * Index of an exec output by name. A node with no named exec outputs
         * answers "exec" with pin zero.
         */
        public int execOutput(String name) {
            // With no named exec outputs the node has a single implicit exec pin, so "exec" maps
            // to zero; any other name still answers -1.
            if (execOutputs.isEmpty() && "exec".equals(name)) return 0;
            return execOutputs.indexOf(name);
        }

        /** Number of exec outputs the node has; one when none are named. */
        public int execCount() {
            // Matches execOutput: an unnamed node still has its one implicit exec pin, so the
            // count is never zero.
            return execOutputs.isEmpty() ? 1 : execOutputs.size();
        }
    }

    private final Map<String, Entry> byType;

    private PinTable(Map<String, Entry> byType) {
        // Wrapped once here; every factory builds a fresh map, so nothing else holds a reference
        // that could change the table.
        this.byType = Collections.unmodifiableMap(byType);
    }

    public static PinTable empty() {
        return new PinTable(new LinkedHashMap<>());
    }

    public static PinTable of(Collection<Entry> entries) {
        Map<String, Entry> byType = new LinkedHashMap<>();
        // A later entry with the same type replaces the earlier one, unlike read, which rejects
        // duplicates.
        for (Entry entry : entries) byType.put(entry.type(), entry);
        return new PinTable(byType);
    }

    /**
     * Types in both tables take the entry from other; a null other leaves this table as it is.
     */
    public PinTable and(PinTable other) {
        if (other == null) return this;
        // Copied, so neither input table is changed by the merge.
        Map<String, Entry> merged = new LinkedHashMap<>(this.byType);
        merged.putAll(other.byType);
        return new PinTable(merged);
    }

    // ---- reading ---------------------------------------------------------

    /**
     * Reads the nodes document from a stream.
     *
     * <p>Only {@code id}, {@code kind}, {@code instancePins} and the pin names
     * are used; every other key is ignored. A node with no {@code id} is
     * skipped, and a type listed twice is an error.
     */
    public static PinTable read(InputStream input) throws IOException {
        if (input == null) throw new IOException("no pin table to read: "
                + "the runtime ships one as a resource, so an absent stream means the jar was assembled wrong");
        // The reader closes the stream too; the document is always decoded as UTF-8 whatever the
        // platform default.
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (root == null || !root.isJsonObject())
                throw new IOException("the pin table is not a JSON object");
            JsonElement nodes = root.getAsJsonObject().get("nodes");
            if (nodes == null || !nodes.isJsonArray())
                throw new IOException("the pin table has no \"nodes\" array");
            Map<String, Entry> byType = new LinkedHashMap<>();
            for (JsonElement element : nodes.getAsJsonArray()) {
                // Non-object array items are skipped rather than rejected, so one malformed item
                // does not lose the whole table.
                if (element == null || !element.isJsonObject()) continue;
                JsonObject node = element.getAsJsonObject();
                String type = text(node, "id");
                if (type == null) continue;
                Entry entry = new Entry(type,
                        text(node, "kind"),
                        names(node, "inputs"),
                        names(node, "outputs"),
                        names(node, "execOutputs"),
                        node.has("instancePins") && node.get("instancePins").getAsBoolean());
                // put returns the previous entry, so a non-null result means this id was already
                // read.
                if (byType.put(type, entry) != null)
                    throw new IOException("the pin table lists \"" + type + "\" twice");
            }
            return new PinTable(byType);
        }
    }

    /** The table bundled as the {@code /nodes.json} resource. */
    public static PinTable shipped() throws IOException {
        // A missing resource gives a null stream, which read turns into an IOException with an
        // explanation.
        try (InputStream input = PinTable.class.getResourceAsStream("/nodes.json")) {
            return read(input);
        }
    }

    // ---- queries ---------------------------------------------------------

    public Entry of(String type) {
        // A null type answers null rather than going through the map.
        return type == null ? null : byType.get(type);
    }

    public Set<String> types() {
        // A read-only view that follows the table's own map.
        return byType.keySet();
    }

    public int size() {
        return byType.size();
    }

    /**
     * One message for every type that only one of the registry and this table
     * contains. Empty when they agree.
     */
    public List<String> disagreementsWith(NodeRegistry registry) {
        List<String> problems = new ArrayList<>();
        if (registry == null) return problems;
        // Both directions are checked, so a type missing from either side yields exactly one
        // message.
        for (String type : registry.types()) {
            if (!byType.containsKey(type)) problems.add("handler \"" + type
                    + "\" has no entry in the pin table, so a graph naming its pins cannot be compiled");
        }
        for (Entry entry : byType.values()) {
            if (!registry.has(entry.type())) problems.add("the pin table describes \"" + entry.type()
                    + "\", which no handler answers to");
        }
        return problems;
    }

    // ---- json ------------------------------------------------------------

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Numbers and booleans come back as their text; objects, arrays and JSON null count as
        // absent.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static List<String> names(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing or non-array key gives an empty list, which for exec outputs means the single
        // implicit exec pin.
        if (value == null || !value.isJsonArray()) return List.of();
        JsonArray array = value.getAsJsonArray();
        List<String> names = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            // Non-primitive items are dropped, which shifts the index of every later pin down by
            // one.
            if (element != null && element.isJsonPrimitive()) names.add(element.getAsString());
        }
        return Collections.unmodifiableList(names);
    }
}

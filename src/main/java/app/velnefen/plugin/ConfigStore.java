package app.velnefen.plugin;

import app.velnefen.core.pack.ConfigKey;
import app.velnefen.core.pack.ContentEntity;
import app.velnefen.core.pack.Pack;
import app.velnefen.core.value.Values;
import app.velnefen.platform.ConfigService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Each pack's settings, kept in the {@code config} directory, one
 * {@code <pack>.yml} file per pack.
 *
 * A pack's {@code config} content entities name the keys the pack runs on,
 * give each one a default, and say which the operator may change. Operator
 * keys missing from the file are appended to it, with their description, on
 * load.
 *
 * The process environment is read only for values the operator wrote into the
 * file; a pack's published defaults are never substituted.
 */
public final class ConfigStore implements ConfigService {

    public static final String CONFIG_DIR = "config";

    /**
     * Marks an environment reference of the form ${NAME}; only the opening is checked for default
     * warnings.
     */
    private static final String ENV_OPEN = "${";

    private final Path directory;
    private final Logger log;

    /** Packs and their settings, replaced whole on publish, never patched. */
    private volatile Map<String, PackConfig> configs = Map.of();

    public ConfigStore(Path dataFolder, Logger log) {
        this.directory = dataFolder.resolve(CONFIG_DIR);
        this.log = log != null ? log : Logger.getLogger("VelneFen");
    }

    /** The current value of {@code key} for {@code packId}, or {@code null} when the pack has no settings loaded. */
    @Override
    public Object value(String packId, String key) {
        // Pack ids are matched lower-cased, the same form publish stores them under.
        PackConfig config = configs.get(packId == null ? "" : packId.toLowerCase(Locale.ROOT));
        return config == null ? null : config.value(key);
    }

    /** A pack's settings as last loaded, or {@code null} when it has none. */
    public PackConfig of(String packId) {
        return configs.get(packId == null ? "" : packId.toLowerCase(Locale.ROOT));
    }

    /**
     * Re-reads the settings of the given packs, creating and extending any
     * settings file that lacks operator keys.
     */
    public void publish(List<Pack> live) {
        Map<String, PackConfig> next = new LinkedHashMap<>();
        for (Pack pack : live) {
            List<ConfigKey> keys = declared(pack);
            if (keys.isEmpty()) continue;
            // Packs that declare no keys get no entry, so value and of return null for them.
            next.put(pack.id().toLowerCase(Locale.ROOT), read(pack.id(), keys));
        }
        // The whole map is swapped in one volatile write, so readers see either the old or the new
        // settings, never a mix.
        configs = Collections.unmodifiableMap(next);
    }

    /** The settings keys one pack declared in its bundle, in order, those without a key skipped. */
    public static List<ConfigKey> declared(Pack pack) {
        List<ConfigKey> keys = new ArrayList<>();
        for (ContentEntity entity : pack.collection("config")) {
            ConfigKey key = ConfigKey.fromEntity(entity.id, entity.fields);
            if (!key.key.isEmpty()) keys.add(key);
        }
        return keys;
    }

    private PackConfig read(String packId, List<ConfigKey> keys) {
        Path file = null;
        try {
            // An id that cannot be made a file path leaves file null, and the pack then runs
            // purely on its declared defaults.
            file = PackFiles.of(directory, packId.toLowerCase(Locale.ROOT), ".yml");
        } catch (IllegalArgumentException refused) {
            log.warning("[" + packId + "] " + refused.getMessage() + ": the pack runs on the defaults the panel declared");
        }
        // Only operator keys are written to and read from the file.
        List<ConfigKey> editable = new ArrayList<>();
        for (ConfigKey key : keys) {
            if (key.operator) editable.add(key);
            // Defaults are never substituted, so a default that looks like an
            // environment reference is only worth a warning.
            if (Values.asString(key.fallback).startsWith(ENV_OPEN)) {
                log.warning("[" + packId + "] the pack's own default for " + key.key + " is \""
                        + Values.asString(key.fallback) + "\", which is read as plain text: only a value"
                        + " you write in its file reads the environment");
            }
        }

        YamlConfiguration yaml = new YamlConfiguration();
        if (!editable.isEmpty() && file != null) {
            try {
                Files.createDirectories(directory);
                // A missing file starts from an empty configuration, and append then writes the
                // header too.
                if (Files.exists(file)) yaml = YamlConfiguration.loadConfiguration(file.toFile());
                // The existence check runs before any write, so the header is added only for a new
                // file.
                String missing = append(yaml, editable, !Files.exists(file), packId);
                if (!missing.isEmpty()) {
                    // New lines are appended to the existing text rather than re-serializing the
                    // YAML, so the operator's comments and layout survive.
                    Files.writeString(file, (Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "") + missing, StandardCharsets.UTF_8);
                    // Reloaded so values just appended are read in the same pass.
                    yaml = YamlConfiguration.loadConfiguration(file.toFile());
                }
            } catch (IOException | RuntimeException failure) {
                log.warning("[" + packId + "] its settings file could not be written or read (" + file
                        + "): the pack runs on the defaults the panel declared. " + failure);
            }
        }

        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, String> sources = new LinkedHashMap<>();
        for (ConfigKey key : keys) {
            // Every key starts at its default with source "panel"; non-operator keys always keep
            // it.
            values.put(key.key, key.fallback);
            sources.put(key.key, "panel");
            if (!key.operator) continue;
            Object raw = yaml.get(key.key);
            if (raw == null) continue;
            String source = "file";
            // A value equal to the published default is not an env reference:
            // a default written back into the file must not start reading the
            // environment.
            if (raw instanceof String text
                    && text.startsWith(ENV_OPEN) && text.endsWith("}")
                    && !text.equals(Values.asString(key.fallback))) {
                // "${ API_KEY }" names the variable API_KEY: the braces are stripped and the name
                // trimmed.
                String name = text.substring(ENV_OPEN.length(), text.length() - 1).trim();
                raw = System.getenv(name);
                source = "env " + name;
                if (raw == null) {
                    log.warning("[" + packId + "] " + key.key + " asks for the environment variable " + name
                            + ", which is not set: using the default");
                    // An unset variable leaves the default in place with source "panel", not the
                    // file's literal text.
                    continue;
                }
            }
            // A value of the wrong type falls back to the default after a warning rather than
            // failing the pack.
            Object read = key.read(raw);
            if (read == null) {
                log.warning("[" + packId + "] " + key.key + " should be a " + key.type.name().toLowerCase(Locale.ROOT)
                        + " and the file says \"" + Values.asString(raw) + "\": using the default");
                continue;
            }
            values.put(key.key, read);
            sources.put(key.key, source);
        }
        return new PackConfig(packId, keys, values, sources);
    }

    /** Only the lines not already in the file, prefixed by what the panel says about them. */
    private String append(YamlConfiguration yaml, List<ConfigKey> keys, boolean fresh, String packId) {
        StringBuilder out = new StringBuilder();
        if (fresh) {
            out.append("# Settings of the \"").append(packId).append("\" pack.\n")
               .append("# Edit and run /velnefen reload. Values you do not set keep the\n")
               .append("# default the pack was published with.\n")
               .append("# A value may be ${SOME_VARIABLE} to read it from the environment.\n\n");
        }
        for (ConfigKey key : keys) {
            // Keys already in the file, including ones set to other values, are left as they are.
            if (yaml.contains(key.key)) continue;
            // Line breaks in a description are flattened so it stays a single comment line.
            if (!key.description.isEmpty()) out.append("# ").append(key.description.replaceAll("[\\r\\n]+", " ")).append('\n');
            out.append(yamlLine(key));
        }
        return out.toString();
    }

    private static String yamlLine(ConfigKey key) {
        if (key.type == ConfigKey.Type.LIST) {
            StringBuilder block = new StringBuilder(yamlKey(key.key)).append(":\n");
            for (Object entry : Values.asList(key.fallback)) block.append("  - ").append(scalar(Values.asString(entry))).append('\n');
            return block.append('\n').toString();
        }
        return yamlKey(key.key) + ": " + scalar(key.fallback) + "\n\n";
    }

    private static String yamlKey(String key) {
        // A dotted or dashed identifier is a legal YAML plain key as written.
        return key.matches("[A-Za-z0-9_.-]+") ? key : scalar(key);
    }

    /** A YAML scalar: numbers and booleans as themselves, the rest double-quoted. */
    private static String scalar(Object value) {
        if (value instanceof Boolean flag) return flag.toString();
        if (value instanceof Number number) {
            double d = number.doubleValue();
            // Whole numbers are written without a fraction, so 3.0 becomes 3 and 2.5 stays 2.5.
            return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        String text = Values.asString(value);
        StringBuilder quoted = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\' -> quoted.append("\\\\");
                case '"'  -> quoted.append("\\\"");
                case '\n' -> quoted.append("\\n");
                case '\r' -> quoted.append("\\r");
                case '\t' -> quoted.append("\\t");
                // Other control characters become spaces so the quoted scalar stays on one line.
                default   -> quoted.append(c < ' ' ? ' ' : c);
            }
        }
        return quoted.append('"').toString();
    }

    /** One pack's settings: the keys it declared and the values it runs on. */
    public static final class PackConfig {
        public final String packId;
        public final List<ConfigKey> keys;
        private final Map<String, Object> values;
        private final Map<String, String> sources;

        PackConfig(String packId, List<ConfigKey> keys, Map<String, Object> values, Map<String, String> sources) {
            this.packId = packId;
            this.keys = List.copyOf(keys);
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            this.sources = Collections.unmodifiableMap(new LinkedHashMap<>(sources));
        }

        /** The value the pack should use for {@code key}: the file's or environment's, else the published default. */
        public Object value(String key) {
            // Keys are trimmed before lookup, so " limit " finds "limit".
            return key == null ? null : values.get(key.trim());
        }

        /** Where {@link #value(String)} came from: {@code panel}, {@code file}, or {@code env VAR}. */
        public String source(String key) {
            String found = key == null ? null : sources.get(key.trim());
            // An unknown key reports an empty source rather than null.
            return found == null ? "" : found;
        }
    }
}

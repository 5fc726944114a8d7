// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Reads and writes YAML with SnakeYAML in block style with a two-space indent. Unlike Bukkit, it
 * keeps no comments or header, and loadFromString reports a bad document with an unchecked
 * IllegalArgumentException rather than InvalidConfigurationException. Both loadConfiguration
 * methods log that failure the way Bukkit logs its own.
 */
public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dump), dump);
    }

    @Override
    public String saveToString() {
        Map<String, Object> plain = toPlain();
        return plain.isEmpty() ? "" : yaml().dump(plain);
    }

    /** Replaces this configuration's values with those of the YAML text. */
    public void loadFromString(String contents) {
        Object loaded = yaml().load(contents);
        map.clear();
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> top)) throw new IllegalArgumentException("Top level is not a Map.");
        top.forEach((k, v) -> set(String.valueOf(k), v));
    }

    /** The file's values; empty, after a logged error, when it cannot be read or parsed. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (java.nio.file.NoSuchFileException missing) {
            // a missing file is an empty configuration
        } catch (IOException | RuntimeException failure) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, failure);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader in = reader) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = in.read(buffer)) > 0; ) text.append(buffer, 0, n);
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException failure) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", failure);
        }
        return config;
    }
}

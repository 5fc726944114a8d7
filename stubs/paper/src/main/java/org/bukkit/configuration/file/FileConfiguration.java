// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;

/**
 * Unlike Bukkit, extends MemorySection rather than MemoryConfiguration, and setDefaults takes any
 * ConfigurationSection.
 */
public abstract class FileConfiguration extends MemorySection {
    private ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    @Override
    protected ConfigurationSection defaults() { return defaults; }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}

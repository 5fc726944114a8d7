// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import paperstub.PluginContext;

/** A plugin the server loaded from its jar or classes directory. */
public abstract class JavaPlugin implements Plugin {
    private final PluginContext context;
    private final File configFile;
    private FileConfiguration config;

    protected JavaPlugin() {
        this.context = PluginContext.claim(this);
        this.configFile = new File(context.dataFolder(), "config.yml");
    }

    @Override
    public final String getName() { return context.meta().getName(); }

    @Override
    public final PluginMeta getPluginMeta() { return context.meta(); }

    @Override
    public final Logger getLogger() { return context.logger(); }

    @Override
    public final File getDataFolder() { return context.dataFolder(); }

    @Override
    public final boolean isEnabled() { return context.enabled(); }

    @Override
    public final LifecycleEventManager<Plugin> getLifecycleManager() { return context.lifecycle(); }

    /** A resource from this plugin's own jar or classes directory only; null when absent. */
    @Override
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        URL url = context.loader().findResource(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException unreadable) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        // A null path fails here with a NullPointerException and an empty one is not rejected,
        // whereas Bukkit throws IllegalArgumentException for either.
        String path = resourcePath.replace('\\', '/');
        File out = new File(getDataFolder(), path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            // A file kept because replace is false is skipped silently here, whereas Bukkit logs a
            // warning that the file already exists.
            if (out.exists() && !replace) return;
            Files.createDirectories(out.toPath().getParent());
            Files.write(out.toPath(), in.readAllBytes());
        } catch (IOException failure) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, failure);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            fresh.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        config = fresh;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException failure) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile, failure);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() { return getName() + " v" + getPluginMeta().getVersion(); }
}

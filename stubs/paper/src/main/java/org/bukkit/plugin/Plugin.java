// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    PluginMeta getPluginMeta();

    Logger getLogger();

    File getDataFolder();

    FileConfiguration getConfig();

    InputStream getResource(String filename);

    boolean isEnabled();

    LifecycleEventManager<Plugin> getLifecycleManager();

    void onLoad();

    void onEnable();

    void onDisable();
}

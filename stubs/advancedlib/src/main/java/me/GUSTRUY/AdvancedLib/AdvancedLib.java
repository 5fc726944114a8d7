// Stand-in for the AdvancedLib menu library, written from this project's calls.
package me.GUSTRUY.AdvancedLib;

import me.GUSTRUY.AdvancedLib.api.gui.GuiListener;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** The library as a plugin: present and enabled means menus can open. */
public final class AdvancedLib extends JavaPlugin {

    @Override
    public void onEnable() {
        // Clicks, drags and closes in every menu come through this one listener.
        Bukkit.getPluginManager().registerEvents(new GuiListener(), this);
    }
}

// Stand-in for the Paper API, written from this project's calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();
}

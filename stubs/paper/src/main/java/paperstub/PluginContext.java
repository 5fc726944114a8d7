// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** What the server knows of one loaded plugin; a JavaPlugin claims it while being constructed. */
public final class PluginContext implements LifecycleEventManager<Plugin> {
    static final ThreadLocal<PluginContext> PENDING = new ThreadLocal<>();

    final StubServer server;
    final PluginMetaFile meta;
    final File dataFolder;
    final PluginClassLoader loader;
    final Logger logger;
    final List<Object[]> lifecycleHandlers = new ArrayList<>();
    volatile boolean enabled;
    JavaPlugin plugin;

    PluginContext(StubServer server, PluginMetaFile meta, File dataFolder, PluginClassLoader loader) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = new SinkLogger(server, meta.getName());
    }

    /** Hands the context being loaded to the plugin under construction. */
    public static PluginContext claim(JavaPlugin plugin) {
        PluginContext context = PENDING.get();
        if (context == null || context.plugin != null) {
            throw new IllegalStateException("JavaPlugin requires the server's plugin loader to construct it");
        }
        context.plugin = plugin;
        return context;
    }

    public PluginMetaFile meta() { return meta; }

    public File dataFolder() { return dataFolder; }

    public PluginClassLoader loader() { return loader; }

    public Logger logger() { return logger; }

    public boolean enabled() { return enabled; }

    public LifecycleEventManager<Plugin> lifecycle() { return this; }

    @Override
    public <E> void registerEventHandler(LifecycleEventType<E> eventType, LifecycleEventHandler<? super E> handler) {
        lifecycleHandlers.add(new Object[] {eventType, handler});
    }

    @SuppressWarnings("unchecked")
    <E> void fireLifecycle(LifecycleEventType<E> type, E event) {
        for (Object[] entry : List.copyOf(lifecycleHandlers)) {
            if (entry[0] == type) ((LifecycleEventHandler<? super E>) entry[1]).run(event);
        }
    }
}

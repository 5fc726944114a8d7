// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Loads plugins from jars or class directories, enables them in dependency order, and dispatches events. */
final class Plugins implements PluginManager {
    private record Handler(PluginContext owner, Listener listener, Method method, Class<?> type, EventPriority priority,
                           boolean ignoreCancelled) {
    }

    private final StubServer server;
    private final Map<String, PluginContext> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    Plugins(StubServer server) {
        this.server = server;
    }

    synchronized List<PluginContext> contexts() { return new ArrayList<>(plugins.values()); }

    List<PluginClassLoader> loaders() {
        List<PluginClassLoader> out = new ArrayList<>();
        for (PluginContext context : contexts()) out.add(context.loader);
        return out;
    }

    private PluginContext context(Plugin plugin) {
        for (PluginContext context : contexts()) if (context.plugin == plugin) return context;
        return null;
    }

    /** The declared default of a permission for an operator or not; an undeclared one is for operators. */
    boolean permissionDefault(String permission, boolean op) {
        String def = "op";
        for (PluginContext context : contexts()) {
            String declared = context.meta.permissionDefaults().get(permission);
            if (declared != null) def = declared.toLowerCase(Locale.ROOT);
        }
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            // Only these spellings mean not-op here; others that Bukkit accepts, such as
            // notoperator or !admin, fall through to the operator default.
            case "not op", "notop", "!op", "not_op" -> !op;
            default -> op;
        };
    }

    /** Reads each source's plugin.yml, orders them by depend/softdepend/loadbefore, constructs them and calls onLoad. */
    List<PluginContext> load(List<Path> sources) {
        Map<String, PluginContext> found = new LinkedHashMap<>();
        for (Path source : sources) {
            try {
                PluginClassLoader loader = new PluginClassLoader(source.toUri().toURL(), server.loader, this);
                URL descriptor = loader.findResource("plugin.yml");
                if (descriptor == null) throw new IllegalArgumentException("no plugin.yml in " + source);
                Map<?, ?> yaml;
                try (InputStream in = descriptor.openStream()) {
                    yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
                }
                PluginMetaFile meta = PluginMetaFile.read(yaml);
                String key = meta.getName().toLowerCase(Locale.ROOT);
                if (found.containsKey(key) || getPlugin(meta.getName()) != null) {
                    throw new IllegalArgumentException("a plugin named " + meta.getName() + " is already loaded");
                }
                File data = server.root.resolve("plugins").resolve(meta.getName()).toFile();
                found.put(key, new PluginContext(server, meta, data, loader));
            } catch (IOException | RuntimeException failure) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + source + "'", failure);
            }
        }
        List<PluginContext> loaded = new ArrayList<>();
        for (PluginContext context : order(found)) {
            List<String> missing = new ArrayList<>();
            for (String dep : context.meta.depend()) {
                if (!found.containsKey(dep.toLowerCase(Locale.ROOT)) && getPlugin(dep) == null) missing.add(dep);
            }
            if (!missing.isEmpty()) {
                server.getLogger().severe("Could not load '" + context.meta.getName() + "': Unknown/missing dependency plugins: " + missing);
                continue;
            }
            try {
                synchronized (this) {
                    plugins.put(context.meta.getName().toLowerCase(Locale.ROOT), context);
                }
                Class<?> main = Class.forName(context.meta.main(), true, context.loader);
                PluginContext.PENDING.set(context);
                try {
                    main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
                } finally {
                    PluginContext.PENDING.remove();
                }
                context.logger.info("Loading server plugin " + context.meta.getName() + " v" + context.meta.getVersion());
                context.plugin.onLoad();
                loaded.add(context);
            } catch (Throwable failure) {
                synchronized (this) {
                    plugins.remove(context.meta.getName().toLowerCase(Locale.ROOT));
                }
                server.getLogger().log(Level.SEVERE, "Could not load '" + context.meta.getName() + "'", unwrap(failure));
            }
        }
        return loaded;
    }

    /** Each plugin after what it depends on (hard or soft) and after those that load before it. */
    private static List<PluginContext> order(Map<String, PluginContext> found) {
        Map<String, Set<String>> after = new LinkedHashMap<>();
        for (Map.Entry<String, PluginContext> e : found.entrySet()) after.put(e.getKey(), new LinkedHashSet<>());
        for (Map.Entry<String, PluginContext> e : found.entrySet()) {
            List<String> deps = new ArrayList<>(e.getValue().meta.depend());
            deps.addAll(e.getValue().meta.softDepend());
            for (String dep : deps) {
                String key = dep.toLowerCase(Locale.ROOT);
                if (found.containsKey(key)) after.get(e.getKey()).add(key);
            }
            for (String before : e.getValue().meta.loadBefore()) {
                String key = before.toLowerCase(Locale.ROOT);
                if (found.containsKey(key)) after.get(key).add(e.getKey());
            }
        }
        List<PluginContext> out = new ArrayList<>();
        Set<String> placed = new LinkedHashSet<>();
        Set<String> visiting = new LinkedHashSet<>();
        for (String key : found.keySet()) place(key, after, found, placed, visiting, out);
        return out;
    }

    private static void place(String key, Map<String, Set<String>> after, Map<String, PluginContext> found,
                              Set<String> placed, Set<String> visiting, List<PluginContext> out) {
        // A dependency cycle is broken silently at the plugin met again, whereas Paper reports a
        // circular dependency.
        if (placed.contains(key) || !visiting.add(key)) return;
        for (String first : after.get(key)) place(first, after, found, placed, visiting, out);
        placed.add(key);
        out.add(found.get(key));
    }

    void enable(PluginContext context) {
        if (context.enabled) return;
        context.logger.info("Enabling " + context.meta.getName() + " v" + context.meta.getVersion());
        // No PluginEnableEvent is called here, unlike Bukkit, which calls one once onEnable has
        // run.
        context.enabled = true;
        try {
            context.plugin.onEnable();
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + context.meta.getName()
                    + " v" + context.meta.getVersion() + " (Is it up to date?)", failure);
            disable(context);
        }
    }

    void disable(PluginContext context) {
        if (!context.enabled) return;
        context.logger.info("Disabling " + context.meta.getName() + " v" + context.meta.getVersion());
        context.enabled = false;
        try {
            context.plugin.onDisable();
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + context.meta.getName(), failure);
        }
        // No PluginDisableEvent is called here, unlike Bukkit, which calls one when a plugin is
        // disabled.
        server.tasks.cancelAll(context.plugin);
        handlers.removeIf(h -> h.owner == context);
        server.commands.forget(context);
    }

    private static Throwable unwrap(Throwable failure) {
        return failure instanceof InvocationTargetException ite && ite.getCause() != null ? ite.getCause() : failure;
    }

    @Override
    public Plugin getPlugin(String name) {
        PluginContext context;
        synchronized (this) {
            context = plugins.get(name.toLowerCase(Locale.ROOT).replace(' ', '_'));
        }
        return context == null ? null : context.plugin;
    }

    @Override
    public Plugin[] getPlugins() {
        List<Plugin> out = new ArrayList<>();
        for (PluginContext context : contexts()) if (context.plugin != null) out.add(context.plugin);
        return out.toArray(new Plugin[0]);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        PluginContext context = context(plugin);
        if (context != null) disable(context);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        PluginContext owner = context(plugin);
        if (owner == null || !owner.enabled) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        // Private methods of superclasses count here too, whereas Bukkit takes only the class's
        // public methods, inherited ones included, and the methods the class itself declares.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) methods.add(m);
        }
        List<Handler> added = new ArrayList<>();
        for (Method method : methods) {
            EventHandler marker = method.getAnnotation(EventHandler.class);
            if (marker == null || method.isBridge() || method.isSynthetic() || Modifier.isStatic(method.getModifiers())) continue;
            Class<?>[] params = method.getParameterTypes();
            // The event class needs no static getHandlerList here, unlike Bukkit, which rejects a
            // handler whose event class has none in its hierarchy.
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                owner.logger.severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            added.add(new Handler(owner, listener, method, params[0], marker.priority(), marker.ignoreCancelled()));
        }
        synchronized (handlers) {
            List<Handler> all = new ArrayList<>(handlers);
            all.addAll(added);
            all.sort(Comparator.comparing(Handler::priority));
            handlers.clear();
            handlers.addAll(all);
        }
    }

    /** Runs the event's handlers, a subclass's event reaching handlers of its superclasses, LOWEST first. */
    @Override
    public void callEvent(Event event) {
        // Any handler whose parameter type the event is an instance of runs, and no thread check
        // is made, whereas Bukkit walks only the HandlerList of the event's own class and throws
        // when a synchronous event is called off the main thread.
        for (Handler handler : handlers) {
            if (!handler.type.isInstance(event) || !handler.owner.enabled) continue;
            if (handler.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException failure) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.owner.meta.getName() + " v" + handler.owner.meta.getVersion(), failure.getCause());
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }
}

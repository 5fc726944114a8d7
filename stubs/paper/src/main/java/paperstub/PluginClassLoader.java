// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import java.net.URL;
import java.net.URLClassLoader;

/** One plugin's jar or classes directory; a class it lacks may come from another loaded plugin. */
public final class PluginClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final Plugins plugins;

    PluginClassLoader(URL source, ClassLoader parent, Plugins plugins) {
        super(new URL[] {source}, parent);
        this.plugins = plugins;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException missing) {
            for (PluginClassLoader other : plugins.loaders()) {
                if (other == this) continue;
                Class<?> found = other.own(name);
                if (found != null) return found;
            }
            throw missing;
        }
    }

    /** A class from this loader's own source only, or null. */
    Class<?> own(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> found = findLoadedClass(name);
            if (found != null) return found;
            try {
                return findClass(name);
            } catch (ClassNotFoundException missing) {
                return null;
            }
        }
    }
}

package app.velnefen.platform;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe in-memory service registry, viewed through a set of granted capabilities.
 * <p>
 * Returns null when a requested service is not installed. Views made by
 * {@link #forCapabilities(Set)} and {@link #trusted()} share the same service bindings.
 */
public final class ServiceRegistry implements PlatformServices {

    /** Services by type, shared by every view of this registry. */
    private final Map<Class<?>, Object> services;

    /** The granted capability view; {@link #ALL} marks an unscoped (trusted) handle. */
    private final Set<String> capabilities;

    public ServiceRegistry() {
        // A new registry is scoped with no capabilities, not trusted.
        this(new ConcurrentHashMap<Class<?>, Object>(), Collections.<String>emptySet());
    }

    private ServiceRegistry(Map<Class<?>, Object> services, Set<String> capabilities) {
        this.services = services;
        this.capabilities = capabilities;
    }

    /** Installs or replaces a service. Null clears the binding. */
    public <T> ServiceRegistry install(Class<T> type, T service) {
        if (type == null) {
            throw new IllegalArgumentException("service type must not be null");
        }
        if (service == null) {
            // Removing on null keeps the map holding only real services; a ConcurrentHashMap
            // cannot hold a null value.
            services.remove(type);
        } else {
            services.put(type, service);
        }
        return this;
    }

    /**
     * A view granting only {@code granted}, sharing the same underlying bindings: an install
     * takes effect in every view at once, because there is exactly one backing map.
     */
    public ServiceRegistry forCapabilities(Set<String> granted) {
        // Copied into an unmodifiable set, so later changes to the caller's set do not alter this
        // view's grants.
        Set<String> copy = granted == null ? Collections.<String>emptySet()
                                           : Collections.unmodifiableSet(new LinkedHashSet<>(granted));
        return new ServiceRegistry(services, copy);
    }

    /** A view with every capability. */
    public ServiceRegistry trusted() {
        // Every trusted view shares the one ALL sentinel, so the identity test in capability
        // works.
        return new ServiceRegistry(services, ALL);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> type) {
        // The cast is unchecked; install only ever stores a service under its own type.
        return type == null ? null : (T) services.get(type);
    }

    @Override
    public boolean capability(String capability) {
        // Null or empty capability names are never granted, even to a trusted view.
        if (capability == null || capability.isEmpty()) {
            return false;
        }
        return capabilities == ALL || capabilities.contains(capability);
    }

    @Override
    public GuiService gui() {
        return get(GuiService.class);
    }

    @Override
    public ItemService items() {
        return get(ItemService.class);
    }

    /** The granted capabilities; an unscoped handle answers {@code "*"}. */
    public Set<String> granted() {
        // A trusted view reports "*" instead of the empty sentinel, so it does not read as holding
        // no grants.
        return capabilities == ALL ? Collections.singleton("*") : capabilities;
    }

    /**
     * A sentinel grant set, compared by identity: a distinct empty set, so it is never mistaken for
     * an empty grant.
     */
    private static final Set<String> ALL = Collections
            .unmodifiableSet(new LinkedHashSet<String>());
}

// Stand-in for the Paper API, written from this project's calls.
package org.bukkit;

import java.util.regex.Pattern;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (key == null || !KEY.matcher(key).matches()) throw new IllegalArgumentException("Invalid key: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key" or a bare "key" (minecraft namespace); null when either part is invalid. */
    public static NamespacedKey fromString(String string) {
        // A null or empty string gives null here, while Paper's fromString rejects it with
        // IllegalArgumentException.
        if (string == null || string.isEmpty()) return null;
        int colon = string.indexOf(':');
        String ns = colon < 0 ? MINECRAFT : (colon == 0 ? MINECRAFT : string.substring(0, colon));
        String k = colon < 0 ? string : string.substring(colon + 1);
        if (!NAMESPACE.matcher(ns).matches() || !KEY.matcher(k).matches()) return null;
        return new NamespacedKey(ns, k);
    }

    public String getKey() { return key; }

    public String asString() { return namespace + ":" + key; }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && other.namespace.equals(namespace) && other.key.equals(key);
    }

    @Override
    public int hashCode() { return asString().hashCode(); }

    @Override
    public String toString() { return asString(); }
}

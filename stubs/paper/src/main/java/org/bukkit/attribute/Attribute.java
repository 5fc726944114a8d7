// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    MAX_HEALTH("max_health", 20);

    private final NamespacedKey key;
    private final double defaultValue;

    Attribute(String key, double defaultValue) {
        this.key = NamespacedKey.minecraft(key);
        this.defaultValue = defaultValue;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    /** The base value a fresh entity starts with. */
    public double defaultValue() { return defaultValue; }
}

// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class PotionEffectType implements Keyed {
    private final NamespacedKey key;

    public PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public String toString() { return key.toString(); }
}

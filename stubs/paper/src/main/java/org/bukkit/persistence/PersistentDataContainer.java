// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    void remove(NamespacedKey key);
}

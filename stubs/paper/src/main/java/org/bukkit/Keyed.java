// Stand-in for the Paper API, written from this project's calls.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}

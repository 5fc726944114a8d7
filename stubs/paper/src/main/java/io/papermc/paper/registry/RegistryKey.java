// Stand-in for the Paper API, written from this project's calls.
package io.papermc.paper.registry;

import org.bukkit.enchantments.Enchantment;

public interface RegistryKey<T> {
    RegistryKey<Enchantment> ENCHANTMENT = () -> "enchantment";

    String name();
}

// Stand-in for the Paper API, written from this project's calls.
package io.papermc.paper.registry;

import org.bukkit.Keyed;
import org.bukkit.Registry;

public interface RegistryAccess {
    static RegistryAccess registryAccess() {
        return Registries.ACCESS;
    }

    <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key);

    /** The one access: the registries Registry holds. */
    final class Registries implements RegistryAccess {
        static final Registries ACCESS = new Registries();

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) {
            if (key == RegistryKey.ENCHANTMENT) return (Registry<T>) Registry.ENCHANTMENT;
            // Only the enchantment key is served; Paper serves every registry key.
            throw new IllegalArgumentException("no registry " + key.name());
        }
    }
}

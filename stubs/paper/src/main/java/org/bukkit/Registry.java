// Stand-in for the Paper API, written from this project's calls.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

public interface Registry<T extends Keyed> extends Iterable<T> {
    /**
     * Each registry here holds only the names listed, built once when the interface loads, so get
     * gives null for any other key; Paper's enchantment registry can also hold enchantments added
     * by data packs.
     */
    Registry<PotionEffectType> MOB_EFFECT = SimpleRegistry.of(k -> new PotionEffectType(NamespacedKey.minecraft(k)),
            "speed", "slowness", "haste", "mining_fatigue", "strength", "instant_health", "instant_damage",
            "jump_boost", "nausea", "regeneration", "resistance", "fire_resistance", "water_breathing", "invisibility",
            "blindness", "night_vision", "hunger", "weakness", "poison", "wither", "health_boost", "absorption",
            "saturation", "glowing", "levitation", "luck", "unluck", "slow_falling", "conduit_power",
            "dolphins_grace", "bad_omen", "hero_of_the_village", "darkness", "trial_omen", "raid_omen",
            "wind_charged", "weaving", "oozing", "infested");

    Registry<Enchantment> ENCHANTMENT = SimpleRegistry.of(k -> new Enchantment(NamespacedKey.minecraft(k)), "protection", "fire_protection", "feather_falling", "blast_protection", "projectile_protection",
            "respiration", "aqua_affinity", "thorns", "depth_strider", "frost_walker", "binding_curse",
            "soul_speed", "swift_sneak", "sharpness", "smite", "bane_of_arthropods", "knockback",
            "fire_aspect", "looting", "sweeping_edge", "efficiency", "silk_touch", "unbreaking",
            "fortune", "power", "punch", "flame", "infinity", "luck_of_the_sea", "lure", "loyalty",
            "impaling", "riptide", "channeling", "multishot", "quick_charge", "piercing", "density",
            "breach", "wind_burst", "mending", "vanishing_curse");

    T get(NamespacedKey key);

    final class SimpleRegistry<T extends Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

        static <T extends Keyed> SimpleRegistry<T> of(Function<String, T> make, String... names) {
            SimpleRegistry<T> registry = new SimpleRegistry<>();
            for (String name : names) {
                T value = make.apply(name);
                registry.entries.put(value.getKey(), value);
            }
            return registry;
        }

        @Override
        public T get(NamespacedKey key) { return entries.get(key); }

        @Override
        public Iterator<T> iterator() { return entries.values().iterator(); }
    }
}

// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Kinds: L living, O other, P player (not spawnable). */
public enum EntityType implements Keyed {
    /**
     * Keys are the lowercased names in the minecraft namespace. The letter alone sets isAlive
     * (false only for O) and isSpawnable (false only for P), while Paper has more types and sets
     * both per type.
     */
    PLAYER('P'), ZOMBIE('L'), HUSK('L'), DROWNED('L'), ZOMBIE_VILLAGER('L'), SKELETON('L'), STRAY('L'), BOGGED('L'),
    WITHER_SKELETON('L'), CREEPER('L'), SPIDER('L'), CAVE_SPIDER('L'), ENDERMAN('L'), ENDERMITE('L'), SILVERFISH('L'),
    WITCH('L'), SLIME('L'), MAGMA_CUBE('L'), BLAZE('L'), GHAST('L'), PHANTOM('L'), GUARDIAN('L'), ELDER_GUARDIAN('L'),
    SHULKER('L'), VEX('L'), VINDICATOR('L'), EVOKER('L'), PILLAGER('L'), RAVAGER('L'), PIGLIN('L'), PIGLIN_BRUTE('L'),
    ZOMBIFIED_PIGLIN('L'), HOGLIN('L'), ZOGLIN('L'), WARDEN('L'), BREEZE('L'), WITHER('L'), ENDER_DRAGON('L'),
    PIG('L'), COW('L'), MOOSHROOM('L'), SHEEP('L'), CHICKEN('L'), RABBIT('L'), HORSE('L'), DONKEY('L'), MULE('L'),
    SKELETON_HORSE('L'), ZOMBIE_HORSE('L'), LLAMA('L'), TRADER_LLAMA('L'), WOLF('L'), CAT('L'), OCELOT('L'), FOX('L'),
    PARROT('L'), PANDA('L'), POLAR_BEAR('L'), BEE('L'), GOAT('L'), FROG('L'), TADPOLE('L'), AXOLOTL('L'), CAMEL('L'),
    SNIFFER('L'), ARMADILLO('L'), ALLAY('L'), TURTLE('L'), DOLPHIN('L'), SQUID('L'), GLOW_SQUID('L'), COD('L'),
    SALMON('L'), TROPICAL_FISH('L'), PUFFERFISH('L'), BAT('L'), STRIDER('L'), VILLAGER('L'), WANDERING_TRADER('L'),
    IRON_GOLEM('L'), SNOW_GOLEM('L'), ARMOR_STAND('L'),
    ITEM('O'), EXPERIENCE_ORB('O'), LIGHTNING_BOLT('O'), ARROW('O'), SNOWBALL('O'), FIREBALL('O'), TNT('O'),
    FALLING_BLOCK('O'), FIREWORK_ROCKET('O'), MINECART('O'), OAK_BOAT('O'), ITEM_FRAME('O'), PAINTING('O');

    private final char kind;
    private final NamespacedKey key;

    EntityType(char kind) {
        this.kind = kind;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() { return key; }

    public boolean isAlive() { return kind != 'O'; }

    public boolean isSpawnable() { return kind != 'P'; }
}

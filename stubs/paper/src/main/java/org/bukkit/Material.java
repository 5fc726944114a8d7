// Stand-in for the Paper API, written from this project's calls.
package org.bukkit;

import java.util.Locale;

/** Kinds: B block and item (64), N block only, I item (64), S item (16), T item (1). */
public enum Material implements Keyed {
    AIR('N'), STONE('B'), GRANITE('B'), DIORITE('B'), ANDESITE('B'), DEEPSLATE('B'), GRASS_BLOCK('B'), DIRT('B'),
    COARSE_DIRT('B'), PODZOL('B'), COBBLESTONE('B'), MOSSY_COBBLESTONE('B'), BEDROCK('B'), SAND('B'), RED_SAND('B'),
    GRAVEL('B'), CLAY('B'), SANDSTONE('B'), OBSIDIAN('B'), NETHERRACK('B'), SOUL_SAND('B'), GLOWSTONE('B'),
    END_STONE('B'), ICE('B'), PACKED_ICE('B'), SNOW_BLOCK('B'), SNOW('B'), STONE_BRICKS('B'), BRICKS('B'),
    OAK_LOG('B'), SPRUCE_LOG('B'), BIRCH_LOG('B'), JUNGLE_LOG('B'), ACACIA_LOG('B'), DARK_OAK_LOG('B'), CHERRY_LOG('B'),
    OAK_PLANKS('B'), SPRUCE_PLANKS('B'), BIRCH_PLANKS('B'), OAK_LEAVES('B'), OAK_SAPLING('B'), GLASS('B'),
    WHITE_WOOL('B'), RED_WOOL('B'), BLUE_WOOL('B'), GREEN_WOOL('B'), YELLOW_WOOL('B'), BLACK_WOOL('B'),
    WHITE_STAINED_GLASS_PANE('B'), GRAY_STAINED_GLASS_PANE('B'), BLACK_STAINED_GLASS_PANE('B'),
    RED_STAINED_GLASS_PANE('B'), LIME_STAINED_GLASS_PANE('B'), GLASS_PANE('B'), COAL_ORE('B'), IRON_ORE('B'),
    GOLD_ORE('B'), DIAMOND_ORE('B'), EMERALD_ORE('B'), LAPIS_ORE('B'), REDSTONE_ORE('B'), COPPER_ORE('B'),
    COAL_BLOCK('B'), IRON_BLOCK('B'), GOLD_BLOCK('B'), DIAMOND_BLOCK('B'), EMERALD_BLOCK('B'), LAPIS_BLOCK('B'),
    REDSTONE_BLOCK('B'), NETHERITE_BLOCK('B'), TNT('B'), BOOKSHELF('B'), CRAFTING_TABLE('B'), FURNACE('B'),
    CHEST('B'), ENDER_CHEST('B'), BARREL('B'), ANVIL('B'), ENCHANTING_TABLE('B'), BEACON('B'), HOPPER('B'),
    TORCH('B'), LANTERN('B'), LADDER('B'), OAK_DOOR('B'), OAK_FENCE('B'), OAK_SLAB('B'), OAK_STAIRS('B'),
    STONE_SLAB('B'), LEVER('B'), STONE_BUTTON('B'), REDSTONE_TORCH('B'), REDSTONE_LAMP('B'), PISTON('B'),
    SPONGE('B'), CACTUS('B'), PUMPKIN('B'), JACK_O_LANTERN('B'), MELON('B'), HAY_BLOCK('B'), SPAWNER('B'),
    BARRIER('B'), COMMAND_BLOCK('B'), DANDELION('B'), POPPY('B'), SHORT_GRASS('B'), FERN('B'), CAMPFIRE('B'),
    /**
     * Beds and signs get kind S here, so isBlock is false for them and a bed stacks to 16, while
     * in Paper both are placeable blocks and a bed stacks to 1.
     */
    WHITE_BED('S'), RED_BED('S'), OAK_SIGN('S'),
    WATER('N'), LAVA('N'), FIRE('N'), SOUL_FIRE('N'), CAVE_AIR('N'), VOID_AIR('N'), NETHER_PORTAL('N'),
    /**
     * WHEAT is kind N here, so isItem is false, while in Paper it is both the crop block and the
     * harvested item.
     */
    END_PORTAL('N'), MOVING_PISTON('N'), WHEAT('N'), CARROTS('N'), POTATOES('N'), REDSTONE_WIRE('N'),
    COAL('I'), CHARCOAL('I'), IRON_INGOT('I'), GOLD_INGOT('I'), COPPER_INGOT('I'), NETHERITE_INGOT('I'),
    IRON_NUGGET('I'), GOLD_NUGGET('I'), DIAMOND('I'), EMERALD('I'), LAPIS_LAZULI('I'), REDSTONE('I'), QUARTZ('I'),
    AMETHYST_SHARD('I'), STICK('I'), STRING('I'), FEATHER('I'), FLINT('I'), LEATHER('I'), PAPER('I'), BOOK('I'),
    BONE('I'), GUNPOWDER('I'), SLIME_BALL('I'), BLAZE_ROD('I'), BLAZE_POWDER('I'), GHAST_TEAR('I'), NETHER_STAR('I'),
    ENDER_PEARL('S'), ENDER_EYE('I'), CLOCK('I'), COMPASS('I'), MAP('I'), NAME_TAG('I'), ARROW('I'), EXPERIENCE_BOTTLE('I'),
    SNOWBALL('S'), EGG('S'), BUCKET('S'), WATER_BUCKET('T'), LAVA_BUCKET('T'), MILK_BUCKET('T'), WHEAT_SEEDS('I'),
    APPLE('I'), GOLDEN_APPLE('I'), ENCHANTED_GOLDEN_APPLE('I'), BREAD('I'), CARROT('I'), POTATO('I'), BAKED_POTATO('I'),
    BEEF('I'), COOKED_BEEF('I'), PORKCHOP('I'), COOKED_PORKCHOP('I'), CHICKEN('I'), COOKED_CHICKEN('I'), MUTTON('I'),
    COOKED_MUTTON('I'), COD('I'), COOKED_COD('I'), SALMON('I'), COOKED_SALMON('I'), COOKIE('I'), MELON_SLICE('I'),
    PUMPKIN_PIE('I'), ROTTEN_FLESH('I'), SPIDER_EYE('I'), SUGAR('I'), GOLDEN_CARROT('I'), SWEET_BERRIES('I'),
    /**
     * CAKE is kind T here, so isBlock is false, unlike Paper, where cake is a placeable block.
     */
    HONEY_BOTTLE('S'), MUSHROOM_STEW('T'), CAKE('T'), POTION('T'), SPLASH_POTION('T'), ENCHANTED_BOOK('T'),
    WRITABLE_BOOK('T'), WRITTEN_BOOK('S'), TOTEM_OF_UNDYING('T'), FIREWORK_ROCKET('I'),
    WOODEN_SWORD('T'), STONE_SWORD('T'), IRON_SWORD('T'), GOLDEN_SWORD('T'), DIAMOND_SWORD('T'), NETHERITE_SWORD('T'),
    WOODEN_PICKAXE('T'), STONE_PICKAXE('T'), IRON_PICKAXE('T'), GOLDEN_PICKAXE('T'), DIAMOND_PICKAXE('T'),
    NETHERITE_PICKAXE('T'), WOODEN_AXE('T'), STONE_AXE('T'), IRON_AXE('T'), DIAMOND_AXE('T'), NETHERITE_AXE('T'),
    WOODEN_SHOVEL('T'), IRON_SHOVEL('T'), DIAMOND_SHOVEL('T'), WOODEN_HOE('T'), IRON_HOE('T'), DIAMOND_HOE('T'),
    BOW('T'), CROSSBOW('T'), TRIDENT('T'), MACE('T'), SHIELD('T'), FISHING_ROD('T'), SHEARS('T'), FLINT_AND_STEEL('T'),
    ELYTRA('T'), SADDLE('T'), LEATHER_HELMET('T'), LEATHER_CHESTPLATE('T'), LEATHER_LEGGINGS('T'), LEATHER_BOOTS('T'),
    CHAINMAIL_HELMET('T'), CHAINMAIL_CHESTPLATE('T'), CHAINMAIL_LEGGINGS('T'), CHAINMAIL_BOOTS('T'),
    IRON_HELMET('T'), IRON_CHESTPLATE('T'), IRON_LEGGINGS('T'), IRON_BOOTS('T'), GOLDEN_HELMET('T'),
    GOLDEN_CHESTPLATE('T'), GOLDEN_LEGGINGS('T'), GOLDEN_BOOTS('T'), DIAMOND_HELMET('T'), DIAMOND_CHESTPLATE('T'),
    DIAMOND_LEGGINGS('T'), DIAMOND_BOOTS('T'), NETHERITE_HELMET('T'), NETHERITE_CHESTPLATE('T'),
    NETHERITE_LEGGINGS('T'), NETHERITE_BOOTS('T'), TURTLE_HELMET('T'), PLAYER_HEAD('B'), ZOMBIE_HEAD('B'),
    SKELETON_SKULL('B'), CREEPER_HEAD('B'), WHITE_BANNER('S'), ARMOR_STAND('S'), ITEM_FRAME('I'), PAINTING('I'),
    MINECART('T'), OAK_BOAT('T');

    private final char kind;
    private final NamespacedKey key;

    Material(char kind) {
        this.kind = kind;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() { return key; }

    public boolean isBlock() { return kind == 'B' || kind == 'N'; }

    public boolean isItem() { return kind != 'N'; }

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }

    public int getMaxStackSize() {
        return switch (kind) {
            case 'T' -> 1;
            case 'S' -> 16;
            default -> 64;
        };
    }

    /** A name such as "stone", "STONE" or "minecraft:stone"; null when none matches. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, where Bukkit rejects it with IllegalArgumentException; and
        // only single spaces become underscores, where Bukkit turns each run of whitespace into
        // one underscore.
        if (name == null) return null;
        String bare = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (bare.startsWith("MINECRAFT:")) bare = bare.substring(10);
        try {
            return valueOf(bare);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}

/*
 * Holds namespaced registry identifiers as string constants, each in the "minecraft:" namespace,
 * so other code can name a registry without repeating the literal. There is no state and there are
 * no methods, so changing a value here changes it for every user.
 */
package net.draberia.viabedrock.protocol.data.generated.java;

/**
 * Constants are kept in alphabetical order of their names, and each name is its identifier's path
 * upper-cased, with underscores standing in for the slashes.
 */
public class RegistryKeys {

    /**
     * Every value is the full identifier with its namespace included, and no value appears twice
     * in the list.
     */
    public static final String BANNER_PATTERN = "minecraft:banner_pattern";
    public static final String BLOCK_TRANSFORMER = "minecraft:block_transformer";
    public static final String CAT_SOUND_VARIANT = "minecraft:cat_sound_variant";
    public static final String CAT_VARIANT = "minecraft:cat_variant";
    public static final String CHAT_TYPE = "minecraft:chat_type";
    public static final String CHICKEN_SOUND_VARIANT = "minecraft:chicken_sound_variant";
    public static final String CHICKEN_VARIANT = "minecraft:chicken_variant";
    public static final String COW_SOUND_VARIANT = "minecraft:cow_sound_variant";
    public static final String COW_VARIANT = "minecraft:cow_variant";
    public static final String DAMAGE_TYPE = "minecraft:damage_type";
    public static final String DECORATED_POT_PATTERN = "minecraft:decorated_pot_pattern";
    public static final String DIALOG = "minecraft:dialog";
    public static final String DIMENSION_TYPE = "minecraft:dimension_type";
    public static final String ENCHANTMENT = "minecraft:enchantment";
    public static final String FROG_VARIANT = "minecraft:frog_variant";
    public static final String INSTRUMENT = "minecraft:instrument";
    public static final String JUKEBOX_SONG = "minecraft:jukebox_song";
    public static final String PAINTING_VARIANT = "minecraft:painting_variant";
    public static final String PIG_SOUND_VARIANT = "minecraft:pig_sound_variant";
    public static final String PIG_VARIANT = "minecraft:pig_variant";
    public static final String SULFUR_CUBE_ARCHETYPE = "minecraft:sulfur_cube_archetype";
    public static final String TEST_ENVIRONMENT = "minecraft:test_environment";
    public static final String TEST_INSTANCE = "minecraft:test_instance";
    public static final String TIMELINE = "minecraft:timeline";
    public static final String TRIM_MATERIAL = "minecraft:trim_material";
    public static final String TRIM_PATTERN = "minecraft:trim_pattern";
    public static final String WOLF_SOUND_VARIANT = "minecraft:wolf_sound_variant";
    public static final String WOLF_VARIANT = "minecraft:wolf_variant";
    public static final String WORLD_CLOCK = "minecraft:world_clock";
    /**
     * Unlike the other keys, this one and the next have a nested path with a "worldgen/" segment,
     * and the slash is part of the identifier.
     */
    public static final String WORLDGEN_BIOME = "minecraft:worldgen/biome";
    public static final String WORLDGEN_BLOCK_STATE_PROVIDER = "minecraft:worldgen/block_state_provider";
    public static final String ZOMBIE_NAUTILUS_VARIANT = "minecraft:zombie_nautilus_variant";

}

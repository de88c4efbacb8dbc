/*
 * Links each dye to its Java id, its mirrored id in the other edition and a firework colour. Both
 * ids are derived from the declaration order, so reordering or inserting constants shifts every id
 * in both editions. getByBedrockId reverses bedrockId.
 */
package net.draberia.viabedrock.protocol.data.enums;

/**
 * Dye colours in Java id order. The other edition numbers them the other way round, black first,
 * so its id is 15 minus the Java id.
 */
public enum DyeColor {

    WHITE(0xF0F0F0),
    ORANGE(0xEB8844),
    MAGENTA(0xC354CD),
    LIGHT_BLUE(0x6689D3),
    YELLOW(0xDECF2A),
    LIME(0x41CD34),
    PINK(0xD88198),
    GRAY(0x434343),
    LIGHT_GRAY(0xABABAB),
    CYAN(0x287697),
    PURPLE(0x7B2FBE),
    BLUE(0x253192),
    BROWN(0x51301A),
    GREEN(0x3B511A),
    RED(0xB3312C),
    BLACK(0x1E1B1B);

    /**
     * Set once per constant by the constructor and never changed.
     */
    private final int fireworkColor;

    DyeColor(final int fireworkColor) {
        this.fireworkColor = fireworkColor;
    }

    /**
     * The RGB colour a firework explosion of this dye shows.
     */
    public int fireworkColor() {
        return this.fireworkColor;
    }

    public int javaId() {
        // The ordinal serves as the Java id, which is why the constants stay in Java id order.
        return this.ordinal();
    }

    public int bedrockId() {
        // Example: LIGHT_BLUE has ordinal 3, so its id here is 15 - 3 = 12.
        return 15 - this.ordinal();
    }

    /**
     * Returns null for an id outside 0..15.
     */
    public static DyeColor getByBedrockId(final int id) {
        return getByBedrockId(id, null);
    }

    public static DyeColor getByBedrockId(final int id, final DyeColor fallback) {
        // The range check runs first, so -1 or 16 yields the fallback instead of an array index
        // error. Id 12 picks values()[3], which is LIGHT_BLUE.
        return id >= 0 && id < 16 ? values()[15 - id] : fallback;
    }

}

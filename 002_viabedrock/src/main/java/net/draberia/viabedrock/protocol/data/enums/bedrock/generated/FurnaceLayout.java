/*
 * Names furnace layouts by number. getByValue has an overload that returns a caller-chosen
 * fallback instead of null for unknown numbers.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum FurnaceLayout {

    None(0),
    InventoryOnly(1),
    Default(2);

    private final int value;

    FurnaceLayout(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static FurnaceLayout getByValue(final int value) {
        // Passes null as the fallback, so numbers other than 0, 1 and 2 give null.
        return getByValue(value, null);
    }

    public static FurnaceLayout getByValue(final int value, final FurnaceLayout fallback) {
        for (final FurnaceLayout constant : values()) {
            // The first matching value wins, and the values are unique.
            if (constant.value == value) return constant;
        }
        return fallback;
    }

    public int getValue() {
        return this.value;
    }

}

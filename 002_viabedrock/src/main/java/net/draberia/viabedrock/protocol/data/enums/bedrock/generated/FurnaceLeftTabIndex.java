/*
 * Names one furnace left tab, None with value 0. getByValue returns None for 0 and null for every
 * other value.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum FurnaceLeftTabIndex {

    None(0);

    private final int value;

    FurnaceLeftTabIndex(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static FurnaceLeftTabIndex getByValue(final int value) {
        for (final FurnaceLeftTabIndex constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

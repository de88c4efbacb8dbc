/*
 * Names the right-hand inventory tabs by their numbers 0 to 3, with getByValue and getValue
 * converting in each direction.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum InventoryRightTabIndex {

    None(0),
    FullScreen(1),
    Crafting(2),
    Armor(3);

    private final int value;

    InventoryRightTabIndex(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static InventoryRightTabIndex getByValue(final int value) {
        // Numbers outside 0..3 return null.
        for (final InventoryRightTabIndex constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

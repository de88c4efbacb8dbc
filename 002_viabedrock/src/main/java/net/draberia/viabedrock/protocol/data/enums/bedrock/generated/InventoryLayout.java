/*
 * Names inventory layouts by their numbers 0 to 3. getByValue maps a number to a layout, and
 * getValue maps it back.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum InventoryLayout {

    None(0),
    InventoryOnly(1),
    Default(2),
    RecipeBookOnly(3);

    private final int value;

    InventoryLayout(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static InventoryLayout getByValue(final int value) {
        // Numbers outside 0..3 find no layout and return null.
        for (final InventoryLayout constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

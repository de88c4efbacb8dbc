/*
 * Names inventory source flags, with No_Flag at 0 and World_Interaction_Random at 1. getByValue
 * maps a number back to its flag.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum InventorySourceFlags {

    No_Flag(0),
    World_Interaction_Random(1);

    private final int value;

    InventorySourceFlags(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static InventorySourceFlags getByValue(final int value) {
        // Any number other than 0 or 1 returns null.
        for (final InventorySourceFlags constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

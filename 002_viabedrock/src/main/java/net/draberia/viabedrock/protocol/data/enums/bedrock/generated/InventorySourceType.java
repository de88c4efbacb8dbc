/*
 * Names inventory source types by number. getByValue resolves a read number, and getValue gives it
 * back for writing.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum InventorySourceType {

    /**
     * -1 resolves to Invalid_Inventory rather than null. Values 4 through 99998 have no constant
     * and return null.
     */
    Invalid_Inventory(-1),
    Container_Inventory(0),
    Global_Inventory(1),
    World_Interaction(2),
    Creative_Inventory(3),
    Non_Implemented_Feature_TODO(99999);

    private final int value;

    InventorySourceType(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static InventorySourceType getByValue(final int value) {
        for (final InventorySourceType constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

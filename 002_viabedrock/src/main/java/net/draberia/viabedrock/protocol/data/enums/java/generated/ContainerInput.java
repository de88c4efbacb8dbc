/*
 * Maps numeric container click modes 0 to 6 to constants and back; each constant's value equals
 * its ordinal.
 */
package net.draberia.viabedrock.protocol.data.enums.java.generated;

public enum ContainerInput {

    PICKUP(0),
    QUICK_MOVE(1),
    SWAP(2),
    CLONE(3),
    THROW(4),
    QUICK_CRAFT(5),
    PICKUP_ALL(6);

    private final int value;

    ContainerInput(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static ContainerInput getByValue(final int value) {
        // A linear scan; 7 or any negative value finds nothing and gives null.
        for (final ContainerInput constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

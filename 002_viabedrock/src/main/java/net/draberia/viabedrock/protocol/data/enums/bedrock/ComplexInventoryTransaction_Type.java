/*
 * Names the inventory transaction kinds by their numbers 0 to 4. getByValue converts a read number
 * to a constant, and getValue converts it back.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock;

public enum ComplexInventoryTransaction_Type {

    NormalTransaction(0),
    InventoryMismatch(1),
    ItemUseTransaction(2),
    ItemUseOnEntityTransaction(3),
    ItemReleaseTransaction(4);

    private final int value;

    ComplexInventoryTransaction_Type(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static ComplexInventoryTransaction_Type getByValue(final int value) {
        // Anything outside 0..4, including negatives, finds no constant and returns null.
        for (final ComplexInventoryTransaction_Type constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

/*
 * Names the left-hand inventory tabs by their numbers 0 to 6. getByValue resolves a number to a
 * tab, and getValue gives it back.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum InventoryLeftTabIndex {

    None(0),
    RecipeConstruction(1),
    RecipeEquipment(2),
    RecipeItems(3),
    RecipeNature(4),
    RecipeSearch(5),
    Survival(6);

    private final int value;

    InventoryLeftTabIndex(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static InventoryLeftTabIndex getByValue(final int value) {
        // A number outside 0..6 matches no tab, and null comes back.
        for (final InventoryLeftTabIndex constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

/*
 * Names item stack request action types by number. getByValue resolves a read number, and getValue
 * gives it back.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum ItemStackRequestActionType {

    /**
     * Values skip 7, 14 and 16, so those three numbers, and anything past 17, come back null from
     * getByValue.
     */
    Take(0),
    Place(1),
    Swap(2),
    Drop(3),
    Destroy(4),
    Consume(5),
    Create(6),
    ScreenBeaconPayment(8),
    ScreenHUDMineBlock(9),
    CraftRecipe(10),
    CraftRecipeAuto(11),
    CraftCreative(12),
    CraftRecipeOptional(13),
    CraftLoom(15),
    CraftResults(17);

    private final int value;

    ItemStackRequestActionType(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static ItemStackRequestActionType getByValue(final int value) {
        for (final ItemStackRequestActionType constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

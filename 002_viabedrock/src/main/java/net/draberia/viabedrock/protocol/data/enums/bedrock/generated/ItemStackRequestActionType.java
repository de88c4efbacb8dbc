package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum ItemStackRequestActionType {

    Take(0),
    Place(1),
    Swap(2),
    Drop(3),
    Destroy(4),
    Consume(5),
    Create(6),
    ScreenBeaconPayment(10),
    ScreenHUDMineBlock(11),
    CraftRecipe(12),
    CraftRecipeAuto(13),
    CraftCreative(14),
    CraftRecipeOptional(15),
    CraftLoom(17),
    CraftResults(19);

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

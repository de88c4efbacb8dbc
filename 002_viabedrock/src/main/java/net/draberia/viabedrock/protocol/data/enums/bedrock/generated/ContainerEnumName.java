/*
 * Names the container slots by their numbers. A read number goes through getByValue to a constant,
 * and code that writes a number back takes it from getValue. No state is shared. Each lookup walks
 * the constants in declaration order, so a missing number costs a full pass over all 64 constants
 * before null comes back.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum ContainerEnumName {

    /**
     * Values run from 0 to 63 without gaps in declaration order, so each value matches its ordinal
     * today. Lookups still go through the stored value, so they stay correct if a constant is
     * inserted with its own value.
     */
    AnvilInputContainer(0),
    AnvilMaterialContainer(1),
    AnvilResultPreviewContainer(2),
    SmithingTableInputContainer(3),
    SmithingTableMaterialContainer(4),
    SmithingTableResultPreviewContainer(5),
    ArmorContainer(6),
    LevelEntityContainer(7),
    BeaconPaymentContainer(8),
    BrewingStandInputContainer(9),
    BrewingStandResultContainer(10),
    BrewingStandFuelContainer(11),
    CombinedHotbarAndInventoryContainer(12),
    CraftingInputContainer(13),
    CraftingOutputPreviewContainer(14),
    RecipeConstructionContainer(15),
    RecipeNatureContainer(16),
    RecipeItemsContainer(17),
    RecipeSearchContainer(18),
    RecipeSearchBarContainer(19),
    RecipeEquipmentContainer(20),
    RecipeBookContainer(21),
    EnchantingInputContainer(22),
    EnchantingMaterialContainer(23),
    FurnaceFuelContainer(24),
    FurnaceIngredientContainer(25),
    FurnaceResultContainer(26),
    HorseEquipContainer(27),
    HotbarContainer(28),
    InventoryContainer(29),
    ShulkerBoxContainer(30),
    TradeIngredient1Container(31),
    TradeIngredient2Container(32),
    TradeResultPreviewContainer(33),
    OffhandContainer(34),
    CompoundCreatorInput(35),
    CompoundCreatorOutputPreview(36),
    ElementConstructorOutputPreview(37),
    MaterialReducerInput(38),
    MaterialReducerOutput(39),
    LabTableInput(40),
    LoomInputContainer(41),
    LoomDyeContainer(42),
    LoomMaterialContainer(43),
    LoomResultPreviewContainer(44),
    BlastFurnaceIngredientContainer(45),
    SmokerIngredientContainer(46),
    Trade2Ingredient1Container(47),
    Trade2Ingredient2Container(48),
    Trade2ResultPreviewContainer(49),
    GrindstoneInputContainer(50),
    GrindstoneAdditionalContainer(51),
    GrindstoneResultPreviewContainer(52),
    StonecutterInputContainer(53),
    StonecutterResultPreviewContainer(54),
    CartographyInputContainer(55),
    CartographyAdditionalContainer(56),
    CartographyResultPreviewContainer(57),
    BarrelContainer(58),
    CursorContainer(59),
    CreatedOutputContainer(60),
    SmithingTableTemplateContainer(61),
    CrafterLevelEntityContainer(62),
    DynamicContainer(63);

    /**
     * The number sent on the wire for this container name, returned unchanged by getValue.
     */
    private final int value;

    ContainerEnumName(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static ContainerEnumName getByValue(final int value) {
        // values() returns a fresh copy of the array on every call, and the scan is linear.
        // Anything below 0 or above 63 returns null.
        for (final ContainerEnumName constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

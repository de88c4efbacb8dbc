/*
 * Names container types by number, from NONE at -9 up to CRAFTER at 36. getByValue turns a read
 * number into a type, returning null when nothing matches, and getValue gives the number back for
 * writing.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum ContainerType {

    /**
     * NONE is -9 and INVENTORY is -1. Values -8 through -2 have no constant, so getByValue returns
     * null for them.
     */
    NONE(-9),
    INVENTORY(-1),
    /**
     * From CONTAINER at 0, the values rise by one through CRAFTER at 36.
     */
    CONTAINER(0),
    WORKBENCH(1),
    FURNACE(2),
    ENCHANTMENT(3),
    BREWING_STAND(4),
    ANVIL(5),
    DISPENSER(6),
    DROPPER(7),
    HOPPER(8),
    CAULDRON(9),
    MINECART_CHEST(10),
    MINECART_HOPPER(11),
    HORSE(12),
    BEACON(13),
    STRUCTURE_EDITOR(14),
    TRADE(15),
    COMMAND_BLOCK(16),
    JUKEBOX(17),
    ARMOR(18),
    HAND(19),
    COMPOUND_CREATOR(20),
    ELEMENT_CONSTRUCTOR(21),
    MATERIAL_REDUCER(22),
    LAB_TABLE(23),
    LOOM(24),
    LECTERN(25),
    GRINDSTONE(26),
    BLAST_FURNACE(27),
    SMOKER(28),
    STONECUTTER(29),
    CARTOGRAPHY(30),
    HUD(31),
    JIGSAW_EDITOR(32),
    SMITHING_TABLE(33),
    CHEST_BOAT(34),
    DECORATED_POT(35),
    CRAFTER(36);

    private final int value;

    ContainerType(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static ContainerType getByValue(final int value) {
        // The scan is linear, and because every value is unique, the first match is the only
        // match.
        for (final ContainerType constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

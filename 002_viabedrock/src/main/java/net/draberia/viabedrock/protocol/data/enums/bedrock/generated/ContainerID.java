/*
 * Names container ids by number. getByValue resolves a read id to a constant, and getValue gives
 * the id back.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum ContainerID {

    /**
     * -1 is a real constant here, so getByValue(-1) returns CONTAINER_ID_NONE, not null.
     */
    CONTAINER_ID_NONE(-1),
    CONTAINER_ID_INVENTORY(0),
    /**
     * FIRST and LAST are separate constants, not a range. getByValue(50) returns null even though
     * 50 lies between them.
     */
    CONTAINER_ID_FIRST(1),
    CONTAINER_ID_LAST(100),
    CONTAINER_ID_OFFHAND(119),
    CONTAINER_ID_ARMOR(120),
    CONTAINER_ID_SELECTION_SLOTS(122),
    CONTAINER_ID_PLAYER_ONLY_UI(124),
    CONTAINER_ID_REGISTRY(125);

    private final int value;

    ContainerID(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static ContainerID getByValue(final int value) {
        for (final ContainerID constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

/*
 * Names interact actions by number. getByValue resolves a read number, and getValue returns it.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum InteractPacketPayload_Action {

    /**
     * Values start at 3, so 0 to 2, and anything above 6, have no constant and return null.
     */
    LeaveVehicle(3),
    MouseOverEntity(4),
    NpcOpen(5),
    OpenInventory(6);

    private final int value;

    InteractPacketPayload_Action(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static InteractPacketPayload_Action getByValue(final int value) {
        for (final InteractPacketPayload_Action constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

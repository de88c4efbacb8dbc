/*
 * Names item use triggers by their numbers 0 to 2. getByValue maps a number to a trigger, and
 * getValue maps it back.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum ItemUseTriggerType {

    Unknown(0),
    Player_Input(1),
    Simulation_Tick(2);

    private final int value;

    ItemUseTriggerType(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static ItemUseTriggerType getByValue(final int value) {
        // Numbers outside 0..2 return null.
        for (final ItemUseTriggerType constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

/*
 * Names two HUD visibility modes, Hide at 0 and Reset at 1. getByValue returns null for any other
 * number.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum HudVisibility {

    Hide(0),
    Reset(1);

    private final int value;

    HudVisibility(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static HudVisibility getByValue(final int value) {
        for (final HudVisibility constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

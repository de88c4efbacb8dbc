/*
 * Names the HUD elements by their numbers 0 to 12. getByValue resolves a read number to an
 * element, and getValue gives the number back for writing.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum HudElement {

    PaperDoll(0),
    Armor(1),
    ToolTips(2),
    TouchControls(3),
    Crosshair(4),
    HotBar(5),
    Health(6),
    ProgressBar(7),
    Hunger(8),
    AirBubbles(9),
    HorseHealth(10),
    StatusEffects(11),
    ItemText(12);

    private final int value;

    HudElement(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static HudElement getByValue(final int value) {
        // A number below 0 or above 12 matches no element and returns null.
        for (final HudElement constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

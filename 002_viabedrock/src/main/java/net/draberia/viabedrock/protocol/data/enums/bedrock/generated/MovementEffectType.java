/*
 * Names movement effect types by their numbers 0 to 2. getByValue converts a number to a type, and
 * getValue converts it back.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum MovementEffectType {

    GLIDE_BOOST(0),
    DOLPHIN_BOOST(1),
    GEYSER_BOOST(2);

    private final int value;

    MovementEffectType(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static MovementEffectType getByValue(final int value) {
        // Numbers outside 0..2 match nothing and return null.
        for (final MovementEffectType constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

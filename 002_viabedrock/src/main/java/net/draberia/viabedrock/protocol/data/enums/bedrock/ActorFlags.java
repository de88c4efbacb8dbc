/*
 * Names a sparse set of actor flag numbers. getByValue resolves a number to its constant and
 * getValue returns the number.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock;

public enum ActorFlags {

    /**
     * Values skip many numbers, so the ordinal and the value differ, and only getValue may be
     * written out.
     */
    SNEAKING(1),
    RIDING(2),
    SPRINTING(3),
    USINGITEM(4),
    SADDLED(8),
    BABY(11),
    RESTING(23),
    SITTING(24),
    TAMED(28),
    GLIDING(32),
    CHARGING(43),
    SWIMMING(57),
    SLEEPING(76),
    EMOTING(92),
    HAS_DASH_COOLDOWN(108),
    PUSH_TOWARDS_CLOSEST_SPACE(109),
    CRAWLING(114);

    private final int value;

    ActorFlags(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static ActorFlags getByValue(final int value) {
        // A number in a gap, such as 5, yields null, and callers must handle that result.
        for (final ActorFlags constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

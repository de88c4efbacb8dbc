/*
 * Names two actor event ids, 2 and 106. getByValue maps either id back to its constant and returns
 * null for any other id.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum ActorEvent {

    HURT(2),
    HURT_WITHOUT_RECEIVING_DAMAGE(106);

    private final int value;

    ActorEvent(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static ActorEvent getByValue(final int value) {
        // With only two constants, the scan makes at most two comparisons.
        for (final ActorEvent constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

/*
 * Names difficulty levels by number. getByValue maps a number back to a level, and an overload
 * returns a caller-chosen fallback instead of null.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum Difficulty {

    Peaceful(0),
    Easy(1),
    Normal(2),
    Hard(3),
    /**
     * Value 4 has no constant, so getByValue(4) gives null, or the fallback when one is passed.
     */
    Unknown(5);

    private final int value;

    Difficulty(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static Difficulty getByValue(final int value) {
        // Delegates with a null fallback so that both overloads share one scan.
        return getByValue(value, null);
    }

    public static Difficulty getByValue(final int value, final Difficulty fallback) {
        for (final Difficulty constant : values()) {
            if (constant.value == value) return constant;
        }
        return fallback;
    }

    public int getValue() {
        return this.value;
    }

}

/*
 * Names two item stack results, Success at 0 and Error at 1. getByValue returns null for any other
 * number.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum ItemStackNetResult {

    Success(0),
    Error(1);

    private final int value;

    ItemStackNetResult(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static ItemStackNetResult getByValue(final int value) {
        // The scan makes at most two comparisons.
        for (final ItemStackNetResult constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

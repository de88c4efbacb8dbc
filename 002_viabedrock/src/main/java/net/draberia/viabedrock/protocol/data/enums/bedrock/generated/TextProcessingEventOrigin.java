/*
 * Holds the one known text-processing event origin code, -1, and looks constants up by that code.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum TextProcessingEventOrigin {

    unknown(-1);

    private final int value;

    TextProcessingEventOrigin(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static TextProcessingEventOrigin getByValue(final int value) {
        // Only -1 matches, so every other code, 0 included, gives null.
        for (final TextProcessingEventOrigin constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

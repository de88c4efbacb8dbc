/*
 * Names world generator types by their numbers 0 to 6, with getByValue and getValue converting in
 * each direction.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum GeneratorType {

    Legacy(0),
    Overworld(1),
    Flat(2),
    Nether(3),
    TheEnd(4),
    Void(5),
    Undefined(6);

    private final int value;

    GeneratorType(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static GeneratorType getByValue(final int value) {
        // A number outside 0..6 matches nothing, and the scan returns null.
        for (final GeneratorType constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

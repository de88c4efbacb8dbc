/*
 * Names input modes by their numbers 0 to 3, with getByValue converting a number to a constant and
 * getValue converting it back.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum InputMode {

    Undefined(0),
    Mouse(1),
    Touch(2),
    GamePad(3);

    private final int value;

    InputMode(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static InputMode getByValue(final int value) {
        // Numbers outside 0..3 return null.
        for (final InputMode constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

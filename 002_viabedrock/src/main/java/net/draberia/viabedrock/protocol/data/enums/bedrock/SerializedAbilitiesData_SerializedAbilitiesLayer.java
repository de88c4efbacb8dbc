/*
 * Names ability layers by their numbers 0 to 5. getByValue turns a read number into a layer, and
 * getValue gives the number back for writing.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock;

public enum SerializedAbilitiesData_SerializedAbilitiesLayer {

    CustomCache(0),
    Base(1),
    Spectator(2),
    Commands(3),
    Editor(4),
    LoadingScreen(5);

    private final int value;

    SerializedAbilitiesData_SerializedAbilitiesLayer(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static SerializedAbilitiesData_SerializedAbilitiesLayer getByValue(final int value) {
        // Numbers outside 0..5 match nothing, and the scan returns null.
        for (final SerializedAbilitiesData_SerializedAbilitiesLayer constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

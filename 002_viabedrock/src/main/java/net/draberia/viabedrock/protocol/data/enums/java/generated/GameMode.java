/*
 * Maps numeric game-mode ids 0 to 3 to constants and back.
 */
package net.draberia.viabedrock.protocol.data.enums.java.generated;

public enum GameMode {

    SURVIVAL(0),
    CREATIVE(1),
    ADVENTURE(2),
    SPECTATOR(3);

    private final int value;

    GameMode(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static GameMode getByValue(final int value) {
        // Scans all four constants; an id such as -1 or 4 gives null, so callers must handle a
        // missing mode.
        for (final GameMode constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

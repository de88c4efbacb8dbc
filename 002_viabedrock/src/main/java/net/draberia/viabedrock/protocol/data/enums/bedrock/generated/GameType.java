/*
 * Names game types by number. getByValue can fall back to a caller-chosen constant instead of
 * null, and getValue gives the number back.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum GameType {

    /**
     * Undefined is a real constant, so getByValue(-1) returns Undefined rather than the fallback.
     */
    Undefined(-1),
    Survival(0),
    Creative(1),
    Adventure(2),
    /**
     * Values 3 and 4 have no constant, so they resolve to null or to the fallback.
     */
    Default(5),
    Spectator(6);

    private final int value;

    GameType(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static GameType getByValue(final int value) {
        return getByValue(value, null);
    }

    public static GameType getByValue(final int value, final GameType fallback) {
        for (final GameType constant : values()) {
            if (constant.value == value) return constant;
        }
        return fallback;
    }

    public int getValue() {
        return this.value;
    }

}

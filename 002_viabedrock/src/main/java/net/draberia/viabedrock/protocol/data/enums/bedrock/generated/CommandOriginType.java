/*
 * Names a single command origin, Player, with value 0. getByValue returns it for 0 and null for
 * every other value, and getValue always returns 0.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum CommandOriginType {

    Player(0);

    private final int value;

    CommandOriginType(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static CommandOriginType getByValue(final int value) {
        for (final CommandOriginType constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum PlayerAuthInputData {

    JumpReleasedRaw(59),
    JumpPressedRaw(60),
    JumpCurrentRaw(61),
    SneakReleasedRaw(62),
    SneakPressedRaw(63),
    SneakCurrentRaw(64);

    private final int value;

    PlayerAuthInputData(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static PlayerAuthInputData getByValue(final int value) {
        for (final PlayerAuthInputData constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

package net.draberia.viabedrock.protocol.data.enums.bedrock;

public enum ActorDataIds {

    VARIANT(2),
    COLOR(3),
    NAME(4),
    TARGET_EID(6),
    EFFECT_COLOR(8),
    FISHX(33),
    FISHZ(34),
    FISHANGLE(35),
    SCALE(38),
    MARK_VARIANT(43),
    BOUNDING_BOX_WIDTH(53),
    BOUNDING_BOX_HEIGHT(54),
    COLOR_2(82),
    TRADE_TIER(101),
    SKIN_ID(104);

    private final int value;

    ActorDataIds(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static ActorDataIds getByValue(final int value) {
        for (final ActorDataIds constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

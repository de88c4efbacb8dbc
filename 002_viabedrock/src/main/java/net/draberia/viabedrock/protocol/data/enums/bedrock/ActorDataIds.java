package net.draberia.viabedrock.protocol.data.enums.bedrock;

public enum ActorDataIds {

    FISHX(33),
    FISHZ(34),
    FISHANGLE(35),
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

/*
 * Names the packet compression algorithms by number. getByValue resolves a read number, and
 * getValue returns it.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum PacketCompressionAlgorithm {

    ZLib(0),
    Snappy(1),
    /**
     * None is 65535, so a caller that passes the same 16 bits read as a signed value would pass -1
     * and get null.
     */
    None(65535);

    private final int value;

    PacketCompressionAlgorithm(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static PacketCompressionAlgorithm getByValue(final int value) {
        for (final PacketCompressionAlgorithm constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

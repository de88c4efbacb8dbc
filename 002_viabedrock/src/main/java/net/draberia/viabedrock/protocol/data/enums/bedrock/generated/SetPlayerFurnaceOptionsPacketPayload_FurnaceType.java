/*
 * Names furnace types by their numbers 0 to 3. getByValue maps a number to a type, and getValue
 * maps it back.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum SetPlayerFurnaceOptionsPacketPayload_FurnaceType {

    None(0),
    Furnace(1),
    BlastFurnace(2),
    Smoker(3);

    private final int value;

    SetPlayerFurnaceOptionsPacketPayload_FurnaceType(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static SetPlayerFurnaceOptionsPacketPayload_FurnaceType getByValue(final int value) {
        // Numbers outside 0..3 find no type and return null.
        for (final SetPlayerFurnaceOptionsPacketPayload_FurnaceType constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

/*
 * Names title packet types by their numbers 0 to 8. getByValue resolves a read number, and
 * getValue returns it for writing.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum SetTitlePacket_TitleType {

    Clear(0),
    Reset(1),
    Title(2),
    Subtitle(3),
    Actionbar(4),
    Times(5),
    TitleTextObject(6),
    SubtitleTextObject(7),
    ActionbarTextObject(8);

    private final int value;

    SetTitlePacket_TitleType(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static SetTitlePacket_TitleType getByValue(final int value) {
        // Numbers outside 0..8 match no type and return null.
        for (final SetTitlePacket_TitleType constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

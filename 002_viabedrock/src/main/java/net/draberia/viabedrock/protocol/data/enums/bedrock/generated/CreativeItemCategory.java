/*
 * Names creative item categories by their numbers 0 to 6. getByValue converts a read number to a
 * category, and getValue converts it back.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum CreativeItemCategory {

    All(0),
    Construction(1),
    Nature(2),
    Equipment(3),
    Items(4),
    ItemCommandOnly(5),
    Undefined(6);

    private final int value;

    CreativeItemCategory(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static CreativeItemCategory getByValue(final int value) {
        // Numbers outside 0..6 find no category and return null.
        for (final CreativeItemCategory constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

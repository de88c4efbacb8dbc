/*
 * Names item versions by their numbers 0 to 2. getByValue returns null for any other number.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum ItemVersion {

    Legacy(0),
    DataDriven(1),
    None(2);

    private final int value;

    ItemVersion(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static ItemVersion getByValue(final int value) {
        for (final ItemVersion constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

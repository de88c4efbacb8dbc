/*
 * Names swing sources by number, with getByValue and getValue converting in each direction.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum ActorSwingSource {

    None(0),
    Build(1),
    /**
     * Value 2 is skipped, so getByValue(2) returns null, as does any value above 3.
     */
    Interact(3);

    private final int value;

    ActorSwingSource(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static ActorSwingSource getByValue(final int value) {
        for (final ActorSwingSource constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

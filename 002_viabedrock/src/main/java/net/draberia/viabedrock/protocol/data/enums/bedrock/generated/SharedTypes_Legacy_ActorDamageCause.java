/*
 * Maps the sparse numeric damage-cause codes of the other edition's legacy actor damage field to
 * constants and back.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum SharedTypes_Legacy_ActorDamageCause {

    EntityAttack(2),
    Projectile(3),
    EntityExplosion(11),
    Magic(14),
    SonicBoom(31),
    MaceSmash(34);

    private final int value;

    SharedTypes_Legacy_ActorDamageCause(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static SharedTypes_Legacy_ActorDamageCause getByValue(final int value) {
        // Linear scan over every constant; for example 11 gives EntityExplosion, while 5, a gap in
        // the numbering, gives null.
        for (final SharedTypes_Legacy_ActorDamageCause constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

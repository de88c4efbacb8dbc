/*
 * Maps ability index numbers to named constants. getByValue scans the constants for a matching
 * number and getValue returns that number for writing back out.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock;

public enum AbilitiesIndex {

    /**
     * Invalid is a real constant, so getByValue(-1) returns Invalid rather than null.
     */
    Invalid(-1),
    Build(0),
    Mine(1),
    DoorsAndSwitches(2),
    OpenContainers(3),
    AttackPlayers(4),
    AttackMobs(5),
    OperatorCommands(6),
    Teleport(7),
    Invulnerable(8),
    Flying(9),
    MayFly(10),
    Instabuild(11),
    Lightning(12),
    FlySpeed(13),
    WalkSpeed(14),
    Muted(15),
    WorldBuilder(16),
    NoClip(17),
    PrivilegedBuilder(18),
    VerticalFlySpeed(19);

    private final int value;

    AbilitiesIndex(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static AbilitiesIndex getByValue(final int value) {
        // Linear scan over a fresh values() array. Numbers above 19 or below -1 match nothing and
        // fall through to null.
        for (final AbilitiesIndex constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

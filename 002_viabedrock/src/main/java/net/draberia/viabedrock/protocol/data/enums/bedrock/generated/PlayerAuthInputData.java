/*
 * Names a sparse set of player input flags by number. getByValue turns a number into a constant,
 * and getValue gives the number back, so code never needs the ordinal.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum PlayerAuthInputData {

    /**
     * Values are sparse and start at 3, so each ordinal differs from its value. Any new constant
     * must carry its own explicit value.
     */
    JumpDown(3),
    SprintDown(4),
    Jumping(6),
    Sneaking(8),
    SneakDown(9),
    Up(10),
    Down(11),
    Left(12),
    Right(13),
    StartSneaking(27),
    StopSneaking(28),
    StartJumping(31),
    PerformBlockActions(35),
    PerformItemStackRequest(36),
    IsInClientPredictedVehicle(45),
    HorizontalCollision(49),
    VerticalCollision(50),
    JumpReleasedRaw(59),
    JumpPressedRaw(60),
    JumpCurrentRaw(61),
    SneakReleasedRaw(62),
    SneakPressedRaw(63),
    SneakCurrentRaw(64);

    private final int value;

    PlayerAuthInputData(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static PlayerAuthInputData getByValue(final int value) {
        // A number in a gap, such as 5 or 30, returns null.
        for (final PlayerAuthInputData constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}

/*
 * Computes a world avatar's body yaw. beginTick() returns zero on an instance's first call for
 * native actors and passes the yaw through otherwise. tick() eases the body toward the movement
 * direction or, while attacking, toward the view yaw, then keeps the head-to-body offset within a
 * limit.
 */
package com.viaversion.viafabricplus.bedrock.render;

/// Player-specific body-yaw state for a live world avatar.
///
/// Native actors start from a body yaw of zero on their first tick.
public final class BedrockPlayerBodyRotation {
    private boolean ticked;

    public float beginTick(final boolean nativeActor, final float body) {
        final boolean firstTick = !ticked;
        ticked = true;
        return firstTick && nativeActor ? 0 : body;
    }

    public static float tick(
        final float body,
        final float yaw,
        final float dx,
        final float dz,
        final boolean attacking,
        final boolean passenger
    ) {
        float target = body;
        // 57.295776 is degrees per radian, and subtracting 90 aligns the direction with yaw: dz =
        // 1, dx = 0 gives atan2 = 90° and a target of 0.
        if ((float) Math.sqrt(dz * dz + dx * dx) > 0.05F) {
            target = (float) Math.atan2(dz, dx) * 57.295776F - 90;
        }
        if (attacking) {
            target = yaw;
        }
        // Wrapping the difference eases the short way round: body 170 and target -170 give a
        // difference of 20, so the body moves by 6 to 176.
        float result = wrap(target - body) * 0.3F + body;
        if (passenger) {
            return wrap(result);
        }
        // The offset is clamped to ±75, then 75% of any part past 50 is removed: an offset of 70
        // becomes 55, so the body ends at yaw - 55.
        float headOffset = Math.clamp(wrap(yaw - result), -75, 75);
        final float offsetPastLimit = Math.abs(headOffset) - 50;
        if (offsetPastLimit > 0) {
            headOffset += headOffset > 0 ? -(offsetPastLimit * 0.75F) : offsetPastLimit * 0.75F;
        }
        return wrap(yaw - headOffset);
    }

    /**
     * Maps any angle into [-180, 180): 190 becomes -170 and -190 becomes 170.
     */
    private static float wrap(float angle) {
        angle += 180;
        angle %= 360;
        if (angle < 0) angle += 360;
        return angle - 180;
    }
}

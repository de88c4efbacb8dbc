/*
 * Static helpers for one step of in-water movement. acceleration picks the input acceleration and
 * damp scales the motion after the step. swimmingLookY and swimmingVertical steer vertical motion
 * by pitch. The helpers keep no state. The private efficiency turns the depth strider level into
 * the blend factor shared by acceleration and damp.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.api.util.BedrockTrigonometry;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Water acceleration, damping and swimming pitch control with the server's underwater speed.
 */
public final class WaterMovement {

    private WaterMovement() {
    }

    /**
     * The underwater speed attribute, pulled towards the walking speed by depth strider (a third
     * per level up to 3, half of that off the ground), and doubled by a swim boost.
     */
    public static float acceleration(final float underwaterSpeed, final float speed, final int depthStrider, final boolean onGround, final boolean boosted) {
        final float efficiency = efficiency(depthStrider, onGround);
        float acceleration = underwaterSpeed;
        // Linear blend. With underwater speed 0.02, speed 0.1 and level 3 on the ground
        // (efficiency 1.0), the result is 0.1. Off the ground (efficiency 0.5) it is 0.06, and a
        // boost doubles that to 0.12.
        if (efficiency > 0.0F) acceleration += (speed - acceleration) * efficiency;
        return boosted ? acceleration * 2.0F : acceleration;
    }

    /**
     * Horizontal damping is the water slow-down (0.9 when sprinting), pulled towards 0.546 by depth
     * strider, or 0.96 while boosted; vertical damping is always 0.8.
     */
    public static Position3f damp(final Position3f motion, final int depthStrider, final boolean onGround, final boolean sprinting, final float waterSlowDown, final boolean boosted) {
        float horizontal = sprinting ? 0.9F : waterSlowDown;
        final float efficiency = efficiency(depthStrider, onGround);
        if (efficiency > 0.0F) horizontal += (0.54600006F - horizontal) * efficiency;
        // A boost overrides sprinting and depth strider for the horizontal factor, and leaves the
        // vertical 0.8 unchanged.
        if (boosted) horizontal = 0.96F;
        return new Position3f(motion.x() * horizontal, motion.y() * 0.8F, motion.z() * horizontal);
    }

    /**
     * The vertical part of the look direction for the current pitch.
     */
    public static float swimmingLookY(final float xRot, final float xRotO) {
        // The pitch is given in degrees and converted to radians for BedrockTrigonometry.sine; the
        // result is negated.
        return -BedrockTrigonometry.sine(xRot * (float) (Math.PI / 180.0));
    }

    /**
     * While swimming in water and not jumping, the vertical motion follows the look: 8.5% of the
     * way per step when looking down steeply (below -0.2), 6% otherwise. Looking up only lifts the
     * swimmer while the eyes are still in liquid, so a swimmer stays at the surface.
     */
    public static float swimmingVertical(final float motionY, final float lookY, final boolean swimming, final boolean inWater, final boolean eyeInAir, final boolean eyeInLiquid, final boolean jumping) {
        if (!swimming || !inWater || jumping) return motionY;
        final float rate = lookY < -0.2F ? 0.085F : 0.06F;
        // Looking down or level always steers; looking up steers only while the eyes are in liquid
        // and not in air. Example: motionY 0 and lookY -0.5 give -0.0425, 8.5% of the way.
        return lookY <= 0.0F || eyeInLiquid && !eyeInAir ? motionY + (lookY - motionY) * rate : motionY;
    }

    private static float efficiency(final int depthStrider, final boolean onGround) {
        // Clamps the level to 0..3 and maps it to 0, 1/3, 2/3 or 1. Off the ground the factor is
        // halved, so level 3 in the air gives 0.5.
        final float efficiency = Math.min(3, Math.max(0, depthStrider)) / 3.0F;
        return onGround ? efficiency : efficiency * 0.5F;
    }
}

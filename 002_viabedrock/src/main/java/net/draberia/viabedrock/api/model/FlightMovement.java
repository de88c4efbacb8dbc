/*
 * Pure float math for flight motion, driven by the values in FlightMovementContext. verticalInput
 * turns the current vertical velocity and the pressed keys into the next velocity. finish then
 * applies horizontal friction and vertical drag to the whole motion. Both use idle and creative to
 * choose their damping.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

public final class FlightMovement {
    private FlightMovement() {
    }

    public static boolean isJumping(final boolean jumpRequested, final boolean flying) {
        return jumpRequested && !flying;
    }

    public static boolean creative(final int gameType, final int levelGameType) {
        // True for game type 1, or for game type 5 when the level's game type is 1, because &&
        // binds tighter than ||.
        return gameType == 1 || gameType == 5 && levelGameType == 1;
    }

    public static boolean idle(final float inputX, final float inputZ) {
        // Input counts as idle only when both axes stay below 0.01 in magnitude.
        return Math.max(Math.abs(inputX), Math.abs(inputZ)) < 0.01F;
    }

    public static float verticalInput(
        final float velocity,
        final float inputX,
        final float inputZ,
        final boolean flying,
        final boolean wantUp,
        final boolean wantDown,
        final boolean wantUpSlow,
        final boolean wantDownSlow,
        final FlightMovementContext context
    ) {
        if (!flying) return velocity;
        float next = velocity;
        // With no horizontal input and no vertical keys in the creative case, the velocity is
        // damped first; 0.2 becomes 0.075.
        if (
            idle(inputX, inputZ)
                && creative(context.gameType(), context.levelGameType())
                && !wantUp
                && !wantDown
                && !wantUpSlow
                && !wantDownSlow
        ) {
            next *= 0.375F;
        }
        // Opposite main keys cancel to exactly zero and discard even the damped velocity.
        // Otherwise the key changes add up and are scaled by verticalSpeed, so up plus slow up at
        // speed 1 adds 0.15 + 0.05 = 0.2.
        if (wantUp && wantDown) {
            next = 0.0F;
        } else {
            float change = wantUp ? 0.15F : 0.0F;
            if (wantUpSlow) change += 0.05F;
            if (wantDown) change += -0.22F;
            if (wantDownSlow) change += -0.15F;
            next += change * context.verticalSpeed();
        }
        return next;
    }

    public static float verticalDrag(final float velocity, final float dragModifier) {
        // Keeps 1 - 0.39999998 × modifier of the velocity, clamped to 0..1. A modifier of 1 keeps
        // about 0.6, 2.5 or more stops the motion, and a negative modifier keeps all of it.
        return Math.max(0.0F, 1.0F - Math.max(0.0F, 0.39999998F * dragModifier)) * velocity;
    }

    public static Position3f finish(
        final Position3f motion,
        final float friction,
        final float inputX,
        final float inputZ,
        final FlightMovementContext context
    ) {
        final float horizontal;
        // Idle input uses a fixed 0.375 (creative) or 0.75 multiplier. Otherwise legacy mode
        // scales the friction linearly, and the other mode scales only the fraction lost.
        if (idle(inputX, inputZ)) {
            horizontal = friction * (creative(context.gameType(), context.levelGameType()) ? 0.375F : 0.75F) * 0.91F;
        } else if (context.legacyFriction()) {
            horizontal = friction * context.frictionModifier() * 0.91F;
        } else {
            horizontal = retainedFriction(friction, context.dragModifier()) * retainedFriction(0.91F, context.dragModifier());
        }
        return new Position3f(MotionFriction.apply(motion.x(), horizontal), verticalDrag(motion.y(), context.dragModifier()), MotionFriction.apply(motion.z(), horizontal));
    }

    /**
     * Scales the lost fraction by the modifier. Base 0.91 with modifier 2 keeps 1 - 0.09 × 2 =
     * 0.82, modifier 0 keeps everything, and large modifiers clamp to 0.
     */
    private static float retainedFriction(final float base, final float modifier) {
        return Math.max(0.0F, 1.0F - Math.max(0.0F, (1.0F - base) * modifier));
    }
}

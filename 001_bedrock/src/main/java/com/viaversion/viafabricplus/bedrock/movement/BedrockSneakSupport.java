/*
 * Shrinks a sneaking player's horizontal movement until the body would still overlap a supporting
 * collider below. adjust builds a probe from the body, narrowed by a small inset on X and Z and
 * lowered by slightly more than the step height, then reduces X, then Z, then both together in
 * fixed steps until supported checks each collider for overlap.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import java.util.List;

import net.draberia.viabedrock.api.model.CollisionContact;
import net.draberia.viabedrock.api.model.MotionFriction;

/// Reduces horizontal movement while sneaking until the body stays above a supporting collider.
public final class BedrockSneakSupport {
    private static final float INSET = 0.025F;
    private static final float DEPTH_SCALE = 1.01F;
    private static final float STEP = 0.05F;

    private BedrockSneakSupport() {}

    public static Result adjust(
        final CollisionContact.Box body,
        final float stepHeight,
        final float requestX,
        final float requestZ,
        final List<CollisionContact.Box> colliders
    ) {
        // Example: step height 0.6 gives depth 0.606, so a body from Y 64 to 65.8 probes 63.394 to
        // 65.194.
        final float depth = stepHeight * DEPTH_SCALE;
        final float minY = body.minY();
        final float maxY = body.maxY();
        final float midY = (minY + maxY) * 0.5F;
        // An inverted Y interval collapses to its middle.
        final float lowY = minY <= maxY ? minY + 0.0F : midY;
        final float highY = maxY < minY ? midY : maxY;
        final float probeMinY = Math.min(lowY, highY) - depth;
        final float probeMaxY = Math.max(lowY, highY) - depth;
        final float[] x = inset(body.minX(), body.maxX());
        final float[] z = inset(body.minZ(), body.maxZ());
        float moveX = requestX;
        float moveZ = requestZ;
        // Each loop ends because reduce reaches exactly zero after finitely many steps, e.g. 0.12
        // goes to 0.07, 0.02, then 0.
        while (moveX != 0.0F && !supported(x, moveX, z, 0.0F, probeMinY, probeMaxY, colliders)) {
            moveX = reduce(moveX);
        }
        while (moveZ != 0.0F && !supported(x, 0.0F, z, moveZ, probeMinY, probeMaxY, colliders)) {
            moveZ = reduce(moveZ);
        }
        // Support on each axis alone does not guarantee support for the combined move.
        while ((moveX != 0.0F || moveZ != 0.0F)
            && !supported(x, moveX, z, moveZ, probeMinY, probeMaxY, colliders)) {
            moveX = reduce(moveX);
            moveZ = reduce(moveZ);
        }
        // The clear flags come from the library's friction cutoff on the final moves, so a move
        // reduced to near zero also signals that motion on that axis should be cleared.
        return new Result(moveX, moveZ, MotionFriction.belowCutoff(moveX), MotionFriction.belowCutoff(moveZ));
    }

    private static float[] inset(final float min, final float max) {
        // A range narrower than twice the inset collapses to its middle.
        final boolean narrow = (max + -INSET) < (min + INSET);
        final float middle = (max + min) * 0.5F;
        final float first = narrow ? middle : min + INSET;
        final float second = narrow ? middle : max + -INSET;
        return new float[] { Math.min(first, second), Math.max(first, second) };
    }

    private static float reduce(final float value) {
        // Moves the value toward zero by one step without crossing zero.
        if (value >= 0.0F) {
            final float next = value - STEP;
            return next <= 0.0F ? 0.0F : next;
        }
        final float next = value + STEP;
        return next > 0.0F ? 0.0F : next;
    }

    private static boolean supported(
        final float[] x,
        final float moveX,
        final float[] z,
        final float moveZ,
        final float minY,
        final float maxY,
        final List<CollisionContact.Box> colliders
    ) {
        // Overlap uses strict comparisons, so a collider merely touching the probe face does not
        // count as support; an empty collider list never supports.
        final float minX = Math.min(x[0] + moveX, x[1] + moveX);
        final float maxX = Math.max(x[0] + moveX, x[1] + moveX);
        final float minZ = Math.min(z[0] + moveZ, z[1] + moveZ);
        final float maxZ = Math.max(z[0] + moveZ, z[1] + moveZ);
        for (final CollisionContact.Box collider : colliders) {
            if (collider.minX() < maxX && minX < collider.maxX()
                && collider.minY() < maxY && minY < collider.maxY()
                && collider.minZ() < maxZ && minZ < collider.maxZ()) {
                return true;
            }
        }
        return false;
    }

    public record Result(float x, float z, boolean clearMotionX, boolean clearMotionZ) {}
}

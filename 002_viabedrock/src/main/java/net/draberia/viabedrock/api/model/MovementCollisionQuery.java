/*
 * Prepares one move for collision testing: cap limits the requested motion on each axis, and
 * bounds turns a body box and that capped motion into the region whose blocks must be checked.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The region a collision query covers for one move.
 */
public final class MovementCollisionQuery {

    /**
     * The largest distance one move may cover on an axis; larger requests are cut to it.
     */
    public static final float MAX_AXIS_MOTION = 64.0F;

    private MovementCollisionQuery() {
    }

    /**
     * Returns the same instance when every axis is finite and within MAX_AXIS_MOTION; otherwise a
     * copy with NaN axes set to 0 and the others clamped.
     */
    public static Position3f cap(final Position3f motion) {
        // Example: (100, NaN, -3) becomes a new (64, 0, -3). Float.compare sees a NaN input and
        // its 0 replacement as different, so that case also yields a new instance.
        final float x = axis(motion.x()), y = axis(motion.y()), z = axis(motion.z());
        return Float.compare(x, motion.x()) == 0 && Float.compare(y, motion.y()) == 0 && Float.compare(z, motion.z()) == 0 ? motion : new Position3f(x, y, z);
    }

    /**
     * The body swept by the motion, raised by the step height so a step-up finds its blocks.
     */
    public static CollisionContact.Box bounds(final CollisionContact.Box body, final Position3f motion, final float stepHeight) {
        // A negative step height adds nothing rather than shrinking the box.
        final float step = Math.max(0.0F, stepHeight);
        // Example: a body from y 0 to 1.8 that moves down 0.5 with step 0.6 spans y -0.5 to
        // max(2.4, 1.3) = 2.4.
        return new CollisionContact.Box(
            Math.min(body.minX(), body.minX() + motion.x()), Math.min(body.minY(), body.minY() + motion.y()), Math.min(body.minZ(), body.minZ() + motion.z()),
            Math.max(body.maxX(), body.maxX() + motion.x()), Math.max(body.maxY() + step, body.maxY() + motion.y()), Math.max(body.maxZ(), body.maxZ() + motion.z())
        );
    }

    private static float axis(final float value) {
        return Float.isNaN(value) ? 0.0F : Math.clamp(value, -MAX_AXIS_MOTION, MAX_AXIS_MOTION);
    }
}

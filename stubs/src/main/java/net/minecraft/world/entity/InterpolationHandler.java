// Stand-in for the game's net.minecraft.world.entity.InterpolationHandler: moves an entity toward positions received from the server.
package net.minecraft.world.entity;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.world.phys.Vec3;

public interface InterpolationHandler {

    /** The position and rotation being approached, or null. */
    PositionAndRotation target();

    boolean interpolateTo(PositionPath path, float yRot, float xRot, boolean hasRotation);

    InterpolationTracker interpolationTracker();

    void applyPredictedMovement(Vec3 movement);

    boolean hasActiveInterpolation();

    /** One tick toward the target. */
    void interpolate();

    void cancel();
}

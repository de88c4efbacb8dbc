// Stand-in for the game's net.minecraft.core.PositionAndRotation: a position with yaw and pitch.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public record PositionAndRotation(Vec3 position, float yRot, float xRot) {

    public static PositionAndRotation of(final Vec3 position, final float yRot, final float xRot) {
        return new PositionAndRotation(position, yRot, xRot);
    }
}

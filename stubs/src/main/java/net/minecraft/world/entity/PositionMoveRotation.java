// Stand-in for the game's net.minecraft.world.entity.PositionMoveRotation: position, motion and rotation of a teleport.
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {

    public static PositionMoveRotation of(final Entity entity) {
        return new PositionMoveRotation(entity.position(), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot());
    }

    /** The change applied to the current values: relative parts are added, the others replace. */
    public static PositionMoveRotation calculateAbsolute(final PositionMoveRotation current, final PositionMoveRotation change, final Set<Relative> relatives) {
        final Vec3 position = new Vec3(
            change.position.x + (relatives.contains(Relative.X) ? current.position.x : 0.0D),
            change.position.y + (relatives.contains(Relative.Y) ? current.position.y : 0.0D),
            change.position.z + (relatives.contains(Relative.Z) ? current.position.z : 0.0D));
        // Motion is only added or replaced per axis; the game can also turn the current motion by
        // the rotation change (ROTATE_DELTA).
        final Vec3 motion = new Vec3(
            change.deltaMovement.x + (relatives.contains(Relative.DELTA_X) ? current.deltaMovement.x : 0.0D),
            change.deltaMovement.y + (relatives.contains(Relative.DELTA_Y) ? current.deltaMovement.y : 0.0D),
            change.deltaMovement.z + (relatives.contains(Relative.DELTA_Z) ? current.deltaMovement.z : 0.0D));
        return new PositionMoveRotation(position, motion,
            change.yRot + (relatives.contains(Relative.Y_ROT) ? current.yRot : 0.0F),
            change.xRot + (relatives.contains(Relative.X_ROT) ? current.xRot : 0.0F));
    }
}

/*
 * Ground movement keeps the player box in float precision and derives the position from it.
 * applies narrows the ground-state case to players neither flying nor gliding; round snaps a box
 * to float corners, and advance moves a box by float motion and returns both the new box and a
 * position at its X/Z center and bottom.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Ground movement uses a float-rounded box and derives the position from it.
public final class BedrockMovementPosition {
    private BedrockMovementPosition() {}

    public static boolean applies(final LocalPlayer player) {
        return BedrockGroundState.applies(player) && !player.getAbilities().flying && !player.isFallFlying();
    }

    public static AABB round(final AABB box) {
        return new AABB(
            (float) box.minX, (float) box.minY, (float) box.minZ,
            (float) box.maxX, (float) box.maxY, (float) box.maxZ
        );
    }

    public static Result advance(final AABB box, final Vec3 resolved) {
        final float x = (float) resolved.x;
        final float y = (float) resolved.y;
        final float z = (float) resolved.z;
        // Each corner is offset in float, e.g. minX 0.2 and maxX 0.8 moved by 0.1 become 0.3 and
        // 0.9, giving center x 0.6.
        final AABB moved = new AABB(
            (float) box.minX + x, (float) box.minY + y, (float) box.minZ + z,
            (float) box.maxX + x, (float) box.maxY + y, (float) box.maxZ + z
        );
        final Vec3 position = new Vec3(
            ((float) moved.minX + (float) moved.maxX) * 0.5F,
            moved.minY,
            ((float) moved.minZ + (float) moved.maxZ) * 0.5F
        );
        return new Result(moved, position);
    }

    public record Result(AABB bounds, Vec3 position) {}
}

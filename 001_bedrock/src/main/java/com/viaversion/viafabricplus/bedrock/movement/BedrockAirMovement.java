/*
 * Float-precision air physics for the local player on a Bedrock connection. applies selects the
 * case, namely not flying, riding, gliding or in water or lava, and only when the camera resolves
 * to this player. The other helpers process horizontal motion after collision, then gravity and
 * vertical drag, each casting to float.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.MotionFriction;

/// Bedrock air movement for the local, non-flying, non-swimming player.
public final class BedrockAirMovement {
    private BedrockAirMovement() {}

    public static boolean applies(final LocalPlayer player) {
        // Any of these conditions, or no Bedrock connection, rejects air movement before the
        // camera lookup runs.
        if (!(BedrockInputPermissions.isBedrockConnection() && !player.getAbilities().flying && !player.isPassenger()
            && !player.isFallFlying() && !player.isInWater() && !player.isInLava())) {
            return false;
        }
        return PhysicalReplayContext.camera(Minecraft.getInstance().getCameraEntity()) == player;
    }

    public static Vec3 afterCollision(final Vec3 motion) {
        // Horizontal components below the library's friction cutoff become zero with the original
        // sign kept, so a small negative motion becomes -0.0; the vertical component is untouched.
        return new Vec3(
            MotionFriction.belowCutoff((float) motion.x) ? Math.copySign(0.0, motion.x) : motion.x,
            motion.y,
            MotionFriction.belowCutoff((float) motion.z) ? Math.copySign(0.0, motion.z) : motion.z
        );
    }

    public static double effectiveGravity(final double motionY, final double baseGravity, final double javaGravity) {
        // Without vertical motion the base gravity is used instead of Java's.
        return motionY == 0.0 ? baseGravity : javaGravity;
    }

    public static float afterGravity(final double motionY, final double gravity) {
        // Subtraction happens in float, e.g. motionY -0.1 with gravity 0.08 gives -0.18f.
        return (float) motionY - (float) gravity;
    }

    public static float afterVerticalDrag(final double motionY, final float friction) {
        return (float) motionY * friction;
    }
}

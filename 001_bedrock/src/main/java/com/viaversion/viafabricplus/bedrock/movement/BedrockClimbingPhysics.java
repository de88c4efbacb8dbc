/*
 * Gives the local player's vertical motion on a ladder or vine Bedrock's climbing numbers over a
 * Bedrock connection. Callers check applies first. They then pass the motion through
 * beforeMovement ahead of the move, and through afterGravity once gravity has been applied.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/// Bedrock ladder and vine climbing for the local, walking player.
public final class BedrockClimbingPhysics {
    private static final float CLIMB_SPEED = 0.2F;
    private static final float MAX_DESCENT = -0.15F;

    private BedrockClimbingPhysics() {}

    public static boolean applies(final LocalPlayer player) {
        // Only for the player the camera resolves to through the replay context, and never while
        // flying or riding, so a replayed step sees the same player as the live one.
        return BedrockInputPermissions.isBedrockConnection() && !player.getAbilities().flying && !player.isPassenger()
            && PhysicalReplayContext.camera(Minecraft.getInstance().getCameraEntity()) == player
            && player.onClimbable();
    }

    /**
     * The vertical motion for this step's move: the jump key climbs, sneaking holds a descending
     * player in place, and descent is capped. Example: -0.3 becomes -0.15.
     */
    public static double beforeMovement(final double motionY, final boolean jumpKey, final boolean shiftDown) {
        if (jumpKey) {
            return CLIMB_SPEED;
        }
        if (shiftDown && motionY < 0.0) {
            return 0.0;
        }
        // A rising or slow motion passes unchanged; for example 0.05 stays 0.05 and -0.1 stays
        // -0.1.
        return Math.max(motionY, MAX_DESCENT);
    }

    /**
     * Pushing against a wall while climbing leaves the player rising at climbing speed; otherwise
     * the motion after gravity stays.
     */
    public static double afterGravity(final double motionY, final boolean horizontalCollision) {
        return horizontalCollision ? CLIMB_SPEED : motionY;
    }
}

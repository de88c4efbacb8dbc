/*
 * Decides ground contact for the local player on a Bedrock connection from the difference between
 * requested and resolved vertical movement. applies restricts it to a player who is not riding and
 * whom the camera resolves to; ground then compares the two float values.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class BedrockGroundState {
    private static final float VERTICAL_CONTACT = 1.1920929e-07F;

    private BedrockGroundState() {}

    public static boolean applies(final LocalPlayer player) {
        return BedrockInputPermissions.isBedrockConnection()
            && !player.isPassenger()
            && PhysicalReplayContext.camera(Minecraft.getInstance().getCameraEntity()) == player;
    }

    /// A clipped downward movement grounds the player; an unclipped zero request keeps the previous state.
    public static boolean ground(final boolean previous, final float requestedY, final float resolvedY) {
        // Example: requested -0.08 resolved 0 grounds the player; requested 0.42 resolved 0 (hit a
        // ceiling) does not; requested -0.08 resolved unchanged also does not.
        if (Math.abs(requestedY - resolvedY) > VERTICAL_CONTACT) {
            return requestedY < 0.0F;
        }
        return requestedY == 0.0F && previous;
    }
}

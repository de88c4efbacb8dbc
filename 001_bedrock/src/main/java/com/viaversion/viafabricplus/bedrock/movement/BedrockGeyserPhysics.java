/*
 * Lifts the local player while the server's geyser boost is recorded for its entity id. It reuses
 * the upward bubble-column rule for the vertical motion and keeps the horizontal motion as it was,
 * and it does nothing when no boost is recorded.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/// The server's geyser boost on the local player.
public final class BedrockGeyserPhysics {
    private BedrockGeyserPhysics() {}

    /**
     * While the boost lasts, the player rises as at the surface of an upward bubble column: 0.1
     * more per step, up to 1.8.
     */
    public static void apply(final LocalPlayer player) {
        if (!BedrockMovementEffects.hasGeyserBoost(player.getId())) {
            return;
        }
        final Vec3 motion = player.getDeltaMovement();
        player.setDeltaMovement(motion.x, BedrockFluidPhysics.bubbleColumnY(motion.y, false, true), motion.z);
    }
}

/*
 * Two hooks on a player: one takes the Bedrock flight input axes, the other receives the collision
 * motion and friction of the same travel call.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import net.minecraft.world.phys.Vec3;

/**
 * Carries the Bedrock flight input and the collision motion of one travel call on a player.
 */
public interface IBedrockFlightMotion {
    void viaFabricPlusBedrock$prepareFlightInput(float inputX, float inputZ);

    void viaFabricPlusBedrock$captureFlightMotion(Vec3 motion, float friction);
}

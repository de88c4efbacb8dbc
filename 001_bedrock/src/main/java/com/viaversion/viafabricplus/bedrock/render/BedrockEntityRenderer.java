/*
 * Applies a natively drawn actor's yaw turn and uniform scale to a PoseStack.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

/** The root transform of a natively drawn actor. */
final class BedrockEntityRenderer {
    private BedrockEntityRenderer() {
    }

    /// Turns the actor so yaw 0 faces south, then applies its scale. The models flip themselves
    /// into model space, with their origin 1.5 blocks above the actor's feet.
    static void applyActorTransform(final PoseStack poseStack, final float yaw, final float scale) {
        // Example: yaw 90 turns 90 degrees about Y, and yaw 180 does not turn at all.
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0F - yaw)));
        poseStack.scale(scale, scale, scale);
    }
}

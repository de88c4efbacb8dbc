/*
 * Cancels the vanilla render of a model part when BedrockModelTransforms gives a matrix map for it
 * and the part itself is not a key in that map; the mixin then draws the tree itself. Children
 * that are keys are bones: each one is drawn by bedrock$renderBone at its mapped matrix, on top of
 * the root's own transform, while other children render normally. The bone drawing recurses
 * through nested bones but pops before each recursion, so every bone matrix is applied relative to
 * the root and never composed with its parent bone's matrix.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.viaversion.viafabricplus.bedrock.render.BedrockModelTransforms;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws a Bedrock model root whose pose the part tree cannot express with the native bone
 * matrices: each bone's own parts at its matrix from the root. A bone hidden itself hides its
 * child bones too.
 */
@Mixin(ModelPart.class)
public abstract class MixinBedrockModelTransforms {

    @Shadow
    public boolean visible;

    /**
     * The map is read on other parts too, through the mixin cast in bedrock$renderBone.
     */
    @Shadow
    @Final
    private Map<String, ModelPart> children;

    @Shadow
    public abstract void translateAndRotate(PoseStack poses);

    @Inject(
        method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void bedrock$renderNativeMatrices(final PoseStack poses, final VertexConsumer buffer, final int light, final int overlay, final int color, final CallbackInfo ci) {
        final ModelPart self = (ModelPart) (Object) this;
        final Map<ModelPart, Matrix4f> matrices = BedrockModelTransforms.matrices(self);
        // Only the root takes this path; a bone drawn on its own and a model the tree draws
        // correctly keep the vanilla one.
        if (matrices == null || matrices.containsKey(self)) return;
        ci.cancel();
        // The cancel comes first, so a hidden root still skips the vanilla render and draws
        // nothing.
        if (!visible) return;
        poses.pushPose();
        // Applies the root's own offset and rotation, so every bone matrix below is relative to
        // the root's transform.
        translateAndRotate(poses);
        for (final ModelPart child : children.values()) {
            if (matrices.containsKey(child)) bedrock$renderBone(child, matrices, poses, buffer, light, overlay, color);
            else child.render(poses, buffer, light, overlay, color);
        }
        poses.popPose();
    }

    /**
     * Draws a bone's non-bone parts at its matrix and then its child bones after the pop, each at
     * its own matrix from the root. Returning early on a hidden bone skips every child bone below
     * it.
     */
    @Unique
    private static void bedrock$renderBone(
        final ModelPart bone,
        final Map<ModelPart, Matrix4f> matrices,
        final PoseStack poses,
        final VertexConsumer buffer,
        final int light,
        final int overlay,
        final int color
    ) {
        if (!bone.visible) return;
        // The cast reaches the shadowed children map of another part, which works because this
        // mixin is applied to every ModelPart.
        final Map<String, ModelPart> parts = ((MixinBedrockModelTransforms) (Object) bone).children;
        // The bone's cubes and meshes are drawn at its matrix, its child bones at their own.
        poses.pushPose();
        // Callers pass only parts that are keys of the map, so the bone always has an entry here.
        poses.mulPose(matrices.get(bone));
        for (final ModelPart part : parts.values()) {
            if (!matrices.containsKey(part)) part.render(poses, buffer, light, overlay, color);
        }
        poses.popPose();
        for (final ModelPart part : parts.values()) {
            if (matrices.containsKey(part)) bedrock$renderBone(part, matrices, poses, buffer, light, overlay, color);
        }
    }
}

/*
 * Runs at the head of ModelBlockRenderer.putQuadData for every quad. It passes the level, block
 * state, position, quad, and the render storage's brightness and lightmap to
 * BedrockCustomBlocks.light, which decides whether the quad belongs to a lit custom block. Because
 * it runs before vanilla emits the vertices, whatever light leaves in that storage is what the
 * quad is drawn with.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;

import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A quad of a custom block whose material lights it is put with Bedrock's ambient occlusion and
 * face dimming in place of the vanilla brightness and light; other quads are untouched.
 */
@Mixin(ModelBlockRenderer.class)
public abstract class MixinCustomBlockLighting {

    @Inject(method = "putQuadData", at = @At("HEAD"))
    private void customLighting(BlockAndTintGetter level, BlockState state, BlockPos pos, VertexConsumer buffer, PoseStack.Pose pose, BakedQuad quad,
                                ModelBlockRenderer.CommonRenderStorage storage, int overlay, CallbackInfo ci) {
        // The hook neither returns a value nor cancels, so vanilla's emit always follows, reading
        // the storage as light left it.
        BedrockCustomBlocks.light(level, state, pos, quad, storage.brightness, storage.lightmap);
    }
}

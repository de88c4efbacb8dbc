/*
 * Holds the uniform slices and source records that the render-type mixin hands over after
 * preparing. At draw time, the whole original draw runs inside nested BedrockShaderPattern and
 * BedrockShaderTint binding scopes, with pattern outermost. Right after vanilla binds its default
 * uniforms, the non-null slices are attached as named uniforms. The fields are only ever assigned
 * by the setters, so a prepared type keeps whatever it was last handed.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorPreparedRenderType;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPattern;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorTint;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderPattern;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderTint;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Binds each prepared type's Bedrock material uniforms and sampled pattern and tint while it is drawn.
@Mixin(PreparedRenderType.class)
public abstract class MixinBedrockActorPreparedRenderType implements IBedrockActorPreparedRenderType {
    @Unique
    private GpuBufferSlice bedrock$glint;
    @Unique
    private GpuBufferSlice bedrock$tint;
    /**
     * The record stored with its slice feeds the binding scope in draw, while the slice feeds the
     * GPU uniform.
     */
    @Unique
    private BedrockActorTint bedrock$sampledTint;
    @Unique
    private GpuBufferSlice bedrock$pattern;
    @Unique
    private BedrockActorPattern bedrock$sampledPattern;

    /**
     * Called from the render type's prepare hook with the slice just written to dynamic storage.
     */
    @Override
    public void bedrock$pattern(GpuBufferSlice slice, BedrockActorPattern pattern) {
        bedrock$pattern = slice;
        bedrock$sampledPattern = pattern;
    }

    @Override
    public void bedrock$tint(GpuBufferSlice slice, BedrockActorTint tint) {
        bedrock$tint = slice;
        bedrock$sampledTint = tint;
    }

    @WrapMethod(method = "draw")
    private void bedrock$scopeTint(StagedVertexBuffer.ExecuteInfo info, RenderPass pass, RenderPipeline pipeline, Operation<Void> original) {
        // The lambdas nest so that tint is bound inside pattern, and both stay in effect for the
        // entire original draw, including the uniform hook below.
        BedrockShaderPattern.bind(bedrock$sampledPattern, () -> BedrockShaderTint.bind(bedrock$sampledTint, () -> original.call(info, pass, pipeline)));
    }

    @Override
    public void bedrock$glint(GpuBufferSlice slice) {
        bedrock$glint = slice;
    }

    /**
     * Injecting after bindDefaultUniforms places these uniforms after vanilla's default set in the
     * same pass.
     */
    @Inject(method = "draw", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;bindDefaultUniforms(Lcom/mojang/renderpearl/api/commands/RenderPass;)V", shift = At.Shift.AFTER))
    private void bedrock$bindMaterialUniforms(StagedVertexBuffer.ExecuteInfo info, RenderPass pass, RenderPipeline pipeline, CallbackInfo ci) {
        // Each uniform is set only when its slice was handed in; glint has no sampled record, so
        // it exists only as a uniform.
        if (bedrock$glint != null) pass.setUniform("BedrockGlintInfo", bedrock$glint);
        if (bedrock$tint != null) pass.setUniform("BedrockTintInfo", bedrock$tint);
        if (bedrock$pattern != null) pass.setUniform("BedrockPatternInfo", bedrock$pattern);
    }
}

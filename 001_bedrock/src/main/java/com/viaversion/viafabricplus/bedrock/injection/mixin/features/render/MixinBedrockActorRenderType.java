/*
 * Callers set per-render-type state through the interface setters, and that state persists until
 * it is replaced. On every prepare, any non-null glint, tint and pattern is written into the
 * dynamic uniform storages, and each slice is forwarded to the returned prepared type.
 * writeDynamicTransforms swaps in a transform write that carries the light multiplier and the
 * transformed texture matrix.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorDynamicData;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorPreparedRenderType;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorRenderType;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorGlint;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPattern;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorTint;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorUvTransform;

import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Applies Bedrock actor light multipliers and UV transforms to a render type's dynamic transforms.
///
/// Glint, tint and pattern records are written to dynamic uniforms when the type is prepared, and the
/// resulting slices are handed to the prepared descriptor.
@Mixin(RenderType.class)
public abstract class MixinBedrockActorRenderType implements IBedrockActorRenderType {
    /**
     * 1.0 is the neutral value; together with IDENTITY, it lets the transform hook fall back to
     * vanilla's call.
     */
    @Unique
    private float bedrock$multiplier = 1.0F;
    @Unique
    private BedrockActorUvTransform bedrock$uv = BedrockActorUvTransform.IDENTITY;
    /**
     * Null means no glint record is written at prepare time.
     */
    @Unique
    private BedrockActorGlint bedrock$glint;
    @Unique
    private BedrockActorTint bedrock$tint;
    @Unique
    private BedrockActorPattern bedrock$pattern;

    @Override
    public void bedrock$pattern(BedrockActorPattern pattern) {
        bedrock$pattern = pattern;
    }

    @Override
    public void bedrock$tint(BedrockActorTint tint) {
        bedrock$tint = tint;
    }

    @Override
    public void bedrock$glint(BedrockActorGlint glint) {
        bedrock$glint = glint;
    }

    @Inject(method = "prepare", at = @At("RETURN"))
    private void bedrock$prepareMaterialUniforms(CallbackInfoReturnable<PreparedRenderType> cir) {
        // Each prepare writes a fresh copy of the record into dynamic storage rather than reusing
        // an earlier slice.
        if (bedrock$pattern != null) {
            // The dynamic uniforms are cast to the interface added by the dynamic-data mixin,
            // which creates the storage on first use.
            GpuBufferSlice slice = ((IBedrockActorDynamicData) RenderSystem.getDynamicUniforms()).bedrock$writePattern(bedrock$pattern);
            ((IBedrockActorPreparedRenderType) cir.getReturnValue()).bedrock$pattern(slice, bedrock$pattern);
        }
        if (bedrock$tint != null) {
            GpuBufferSlice slice = ((IBedrockActorDynamicData) RenderSystem.getDynamicUniforms()).bedrock$writeTint(bedrock$tint);
            ((IBedrockActorPreparedRenderType) cir.getReturnValue()).bedrock$tint(slice, bedrock$tint);
        }
        // Glint forwards only the slice, since the prepared type keeps no glint record.
        if (bedrock$glint != null) {
            GpuBufferSlice slice = ((IBedrockActorDynamicData) RenderSystem.getDynamicUniforms()).bedrock$writeGlint(bedrock$glint);
            ((IBedrockActorPreparedRenderType) cir.getReturnValue()).bedrock$glint(slice);
        }
    }

    @Override
    public void bedrock$uvTransform(BedrockActorUvTransform transform) {
        bedrock$uv = transform;
    }

    @Override
    public void bedrock$lightColorMultiplier(float multiplier) {
        bedrock$multiplier = multiplier;
    }

    /**
     * Replaces vanilla's two-matrix writeTransform call inside writeDynamicTransforms.
     */
    @WrapOperation(method = "writeDynamicTransforms", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/DynamicGpuData;writeTransform(Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;"))
    private GpuBufferSlice actorMultiplier(DynamicGpuData data, Matrix4f modelView, Matrix4f texture, Operation<GpuBufferSlice> original) {
        // With multiplier 1.0 and an identity UV transform nothing changes, so the vanilla
        // overload runs as is.
        if (bedrock$multiplier == 1.0F && bedrock$uv.equals(BedrockActorUvTransform.IDENTITY)) return original.call(data, modelView, texture);
        // Otherwise the four-argument overload is used. The multiplier fills the RGB of the color
        // vector with alpha 1, so 0.5 gives (0.5, 0.5, 0.5, 1). The Vector3f is a zero vector, and
        // the texture matrix goes through the UV transform.
        return data.writeTransform(modelView, new Vector4f(bedrock$multiplier, bedrock$multiplier, bedrock$multiplier, 1.0F), new Vector3f(), bedrock$uv.apply(texture));
    }
}

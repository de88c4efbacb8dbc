/*
 * Adds three mapped storages (pattern, tint and glint) to the dynamic GPU data object. Each
 * storage is created on its first write, and each write method returns the slice where its record
 * landed. The render-type mixin in this document calls these writers while preparing. After
 * vanilla's reset, each existing storage is advanced to the next frame. After close, each storage
 * is closed and nulled, so a later write creates a fresh one.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorDynamicData;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorGlint;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPattern;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorTint;

import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Stores Bedrock's actor-material records in lazily created dynamic GPU storage, ended each frame
/// and closed together with Minecraft's dynamic data.
@Mixin(DynamicGpuData.class)
public abstract class MixinBedrockActorDynamicData implements IBedrockActorDynamicData {
    /**
     * Null until the first glint write, and null again after close.
     */
    @Unique
    private DynamicGpuDataStorageMapped<BedrockActorGlint> bedrock$glint;
    @Unique
    private DynamicGpuDataStorageMapped<BedrockActorTint> bedrock$tint;
    @Unique
    private DynamicGpuDataStorageMapped<BedrockActorPattern> bedrock$pattern;

    @Override
    public GpuBufferSlice bedrock$writePattern(BedrockActorPattern pattern) {
        if (bedrock$pattern == null) {
            // Only the label and the first numeric argument differ among the three storages: 240
            // here, 16 for tint and 64 for glint.
            bedrock$pattern = new DynamicGpuDataStorageMapped<>("Bedrock actor pattern", 240, 128, 2);
        }
        return bedrock$pattern.writeData(pattern);
    }

    @Override
    public GpuBufferSlice bedrock$writeTint(BedrockActorTint tint) {
        if (bedrock$tint == null) {
            bedrock$tint = new DynamicGpuDataStorageMapped<>("Bedrock actor tint", 16, 128, 2);
        }
        return bedrock$tint.writeData(tint);
    }

    @Override
    public GpuBufferSlice bedrock$writeGlint(BedrockActorGlint glint) {
        if (bedrock$glint == null) {
            bedrock$glint = new DynamicGpuDataStorageMapped<>("Bedrock actor glint", 64, 128, 2);
        }
        return bedrock$glint.writeData(glint);
    }

    @Inject(method = "reset", at = @At("RETURN"))
    private void bedrock$endFrame(CallbackInfo ci) {
        // Storages that have never been written stay null and are skipped.
        if (bedrock$glint != null) bedrock$glint.endFrame();
        if (bedrock$tint != null) bedrock$tint.endFrame();
        if (bedrock$pattern != null) bedrock$pattern.endFrame();
    }

    @Inject(method = "close", at = @At("RETURN"))
    private void bedrock$close(CallbackInfo ci) {
        // Nulling after close makes the lazy writers rebuild the storage instead of writing into a
        // closed one.
        if (bedrock$pattern != null) {
            bedrock$pattern.close();
            bedrock$pattern = null;
        }
        if (bedrock$tint != null) {
            bedrock$tint.close();
            bedrock$tint = null;
        }
        if (bedrock$glint != null) {
            bedrock$glint.close();
            bedrock$glint = null;
        }
    }
}

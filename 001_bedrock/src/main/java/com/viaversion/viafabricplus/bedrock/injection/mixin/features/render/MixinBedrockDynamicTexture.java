/*
 * Adds a count of finished uploads to every DynamicTexture and exposes it through
 * IBedrockDynamicTexture as an upload generation. A cache can store the generation it was built at
 * and rebuild once the number differs.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockDynamicTexture;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Counts the uploads of a dynamic texture, so caches built from its pixels rebuild after new
/// pixels were uploaded.
@Mixin(DynamicTexture.class)
public abstract class MixinBedrockDynamicTexture implements IBedrockDynamicTexture {
    /**
     * This starts at 0 for a texture that has never been uploaded, and it only ever increases.
     */
    @Unique
    private long bedrock$uploads;

    /**
     * The count is taken at the return, so an upload that throws is not counted.
     */
    @Inject(method = "upload", at = @At("RETURN"))
    private void countUpload(final CallbackInfo ci) {
        this.bedrock$uploads++;
    }

    @Override
    public long bedrock$uploadGeneration() {
        return this.bedrock$uploads;
    }
}

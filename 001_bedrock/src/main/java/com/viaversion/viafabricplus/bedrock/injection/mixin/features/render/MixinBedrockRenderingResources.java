/*
 * Registers the Bedrock reload listeners on a ReloadableResourceManager once its constructor
 * returns. Only managers created for client resources get them; managers for any other pack type
 * are left unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.block.BedrockBlockOcclusion;
import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;
import com.viaversion.viafabricplus.bedrock.render.hud.BedrockScoreboardImages;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockRenderingMetadata;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeHudResources;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ReloadableResourceManager.class)
public abstract class MixinBedrockRenderingResources {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void registerNativeMetadata(final PackType type, final CallbackInfo ci) {
        // Each matching manager gets six new listener instances, registered in the order written:
        // rendering metadata, scoreboard images, HUD resources, UI context, custom blocks and
        // block occlusion.
        if (type == PackType.CLIENT_RESOURCES) {
            ((ReloadableResourceManager) (Object) this).registerReloadListener(new BedrockRenderingMetadata());
            ((ReloadableResourceManager) (Object) this).registerReloadListener(new BedrockScoreboardImages());
            ((ReloadableResourceManager) (Object) this).registerReloadListener(new NativeHudResources());
            ((ReloadableResourceManager) (Object) this).registerReloadListener(new BedrockUiContext());
            ((ReloadableResourceManager) (Object) this).registerReloadListener(new BedrockCustomBlocks());
            ((ReloadableResourceManager) (Object) this).registerReloadListener(new BedrockBlockOcclusion());
        }
    }
}

/*
 * After each client-resource lookup in a FallbackResourceManager, the id, the vanilla result and
 * the manager are passed to a per-manager BedrockServerUiTextures. Its answer is returned when it
 * differs from the vanilla one. Managers of any other pack type are skipped.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockServerUiTextures;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.Resource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes client resource lookups through the shared server ui texture resolver.
 */
@Mixin(FallbackResourceManager.class)
public abstract class MixinServerUiTextureResources {

    /**
     * The pack type of this manager, used to limit the hook to client resources.
     */
    @Shadow
    @Final
    private PackType type;

    /**
     * Created once per manager instance by the field initialiser.
     */
    @Unique
    private final BedrockServerUiTextures viafabricplusbedrock$uiTextures = new BedrockServerUiTextures();

    @Inject(method = "getResource", at = @At("RETURN"), cancellable = true)
    private void resolveSharedUiTexture(Identifier id, CallbackInfoReturnable<Optional<Resource>> cir) {
        if (type != PackType.CLIENT_RESOURCES) {
            return;
        }

        Optional<Resource> found = cir.getReturnValue();
        Optional<Resource> resolved = viafabricplusbedrock$uiTextures.lookup(id, found, (FallbackResourceManager) (Object) this);
        // This is a reference comparison, so the return value is replaced only when lookup hands
        // back a different Optional object than the one it received.
        if (resolved != found) {
            cir.setReturnValue(resolved);
        }
    }

}

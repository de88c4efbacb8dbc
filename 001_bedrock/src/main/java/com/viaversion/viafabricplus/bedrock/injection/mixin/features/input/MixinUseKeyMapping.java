/*
 * Tells item-use tracking whenever the use key mapping goes from down to released.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.viaversion.viafabricplus.bedrock.input.BedrockItemUse;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyMapping.class)
public abstract class MixinUseKeyMapping {

    /**
     * Runs at TAIL, after the mapping's state is updated. Presses are ignored, and the identity
     * check against keyUse keeps other mappings from counting.
     */
    @Inject(method = "setDown", at = @At("TAIL"))
    private void retainUseRelease(boolean down, CallbackInfo ci) {
        // The client and its options are null-checked before keyUse is read.
        Minecraft client = Minecraft.getInstance();
        // Report releases of the use key to the item use tracking.
        if (!down && client != null && client.options != null && (Object) this == client.options.keyUse) BedrockItemUse.releaseKey();
    }
}

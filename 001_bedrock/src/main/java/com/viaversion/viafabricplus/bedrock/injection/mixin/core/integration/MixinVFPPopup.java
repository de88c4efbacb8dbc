package com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.screen.base.VFPPopup;
import com.viaversion.viafabricplus.screen.impl.serverlist.ServerListsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = VFPPopup.class, remap = false)
public abstract class MixinVFPPopup {

    // Only the server lists popup is enlarged to fit the added Bedrock entries; other popups keep their height.
    @ModifyExpressionValue(method = "init", at = @At(value = "FIELD", target = "Lcom/viaversion/viafabricplus/screen/base/VFPPopup;bodyHeight:I"))
    private int makeRoomForBedrockServerLists(final int bodyHeight) {
        // The check runs on the popup instance at runtime. The cast through Object is needed
        // because the mixin class is not itself a ServerListsScreen.
        return (Object) this instanceof ServerListsScreen ? bodyHeight + 92 : bodyHeight;
    }

}

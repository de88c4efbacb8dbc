/*
 * Attaches an optional NativeUiScissor to each ScreenRectangle through IBedrockGuiScissor.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiScissor;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScissor;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ScreenRectangle.class)
public abstract class MixinNativeUiScissorArea implements IBedrockGuiScissor {

    /**
     * Stays null for rectangles that were never given one.
     */
    @Unique
    private NativeUiScissor nativeScissor;

    @Override
    public NativeUiScissor stackanvil$scissor() {
        return nativeScissor;
    }

    @Override
    public void stackanvil$scissor(NativeUiScissor scissor) {
        nativeScissor = scissor;
    }

}

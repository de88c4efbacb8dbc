/*
 * Stores a NativeInventoryItemStyle on each GUI graphics extractor and copies it into every
 * GuiItemRenderState that the extractor constructs, in any of its methods. Whatever style is
 * current when an item state is created stays with that state, even if the style changes
 * afterwards.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemStyle;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeInventoryItemStyle;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Holds the item style a native container screen sets around its item draws, and hands it to each
 * item render state queued meanwhile.
 */
@Mixin(GuiGraphicsExtractor.class)
public abstract class MixinNativeGuiItemStyle implements IBedrockGuiItemStyle {

    /**
     * The field starts at NORMAL, so items queued without a style being set carry NORMAL.
     */
    @Unique
    private NativeInventoryItemStyle nativeItemStyle = NativeInventoryItemStyle.NORMAL;

    @Override
    public NativeInventoryItemStyle stackanvil$itemStyle() {
        return this.nativeItemStyle;
    }

    @Override
    public void stackanvil$itemStyle(final NativeInventoryItemStyle style) {
        this.nativeItemStyle = style;
    }

    /**
     * Matches every constructor call of GuiItemRenderState in this class. The cast needs
     * GuiItemRenderState to implement IBedrockGuiItemStyle as well.
     */
    @ModifyExpressionValue(method = "*", at = @At(value = "NEW", target = "net/minecraft/client/renderer/state/gui/GuiItemRenderState"))
    private GuiItemRenderState bedrock$styledItem(final GuiItemRenderState state) {
        ((IBedrockGuiItemStyle) state).stackanvil$itemStyle(this.nativeItemStyle);
        return state;
    }
}

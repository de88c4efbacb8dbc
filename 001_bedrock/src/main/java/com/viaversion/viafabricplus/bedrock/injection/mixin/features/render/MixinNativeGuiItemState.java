/*
 * Adds a mutable item style to each GUI item render state through IBedrockGuiItemStyle, so a style
 * set on a state can be read back from that same state.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemStyle;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeInventoryItemStyle;

import net.minecraft.client.renderer.state.gui.GuiItemRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(GuiItemRenderState.class)
public abstract class MixinNativeGuiItemState implements IBedrockGuiItemStyle {

    /**
     * Defaults to NORMAL, so states whose style was never set read NORMAL rather than null.
     */
    @Unique
    private NativeInventoryItemStyle nativeItemStyle = NativeInventoryItemStyle.NORMAL;

    @Override
    public NativeInventoryItemStyle stackanvil$itemStyle() {
        return nativeItemStyle;
    }

    @Override
    public void stackanvil$itemStyle(NativeInventoryItemStyle style) {
        nativeItemStyle = style;
    }

}

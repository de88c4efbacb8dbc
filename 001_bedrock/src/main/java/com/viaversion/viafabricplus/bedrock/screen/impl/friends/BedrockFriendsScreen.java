/*
 * A screen that draws the base screen, its title and a centred empty-list message, and nothing
 * else.
 */
package com.viaversion.viafabricplus.bedrock.screen.impl.friends;

import com.viaversion.viafabricplus.screen.base.VFPScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The Bedrock friends entry of the server lists, opened over the screen it came from.
 */
public final class BedrockFriendsScreen extends VFPScreen {
    public static final Component TITLE = Component.translatable("bedrock_friends.viafabricplus.title");

    public BedrockFriendsScreen() {
        super(TITLE, true);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        this.renderScreenTitle(graphics);
        // Drawn after the base screen and the title so it lies on top, centred on the screen in an
        // opaque grey.
        graphics.centeredText(this.font, Component.translatable("bedrock_friends.viafabricplus.empty"), this.width / 2, this.height / 2, 0xFFA0A0A0);
    }
}

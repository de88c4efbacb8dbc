// Stand-in for the host mod's screen base (com.viaversion.viafabricplus.screen.base.VFPScreen).
package com.viaversion.viafabricplus.screen.base;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A screen opened over another one, which closing it shows again.
 */
public class VFPScreen extends Screen {
    private static final int FOOTER_BUTTON_WIDTH = 150;

    protected Screen prevScreen;
    private final boolean backButton;

    public VFPScreen(final Component title, final boolean backButton) {
        super(title);
        this.backButton = backButton;
    }

    public void open(final Screen prevScreen) {
        this.prevScreen = prevScreen;
        Minecraft.getInstance().gui.setScreen(this);
    }

    @Override
    protected void init() {
        if (this.backButton) {
            this.addRenderableWidget(Button.builder(Component.literal("<-"), button -> this.onClose()).pos(5, 5).size(20, 20).build());
        }
    }

    /**
     * Lays the buttons out in one centred row along the bottom edge.
     */
    protected void addFooter(final Button... buttons) {
        final int spacing = FOOTER_BUTTON_WIDTH + 4;
        int x = (this.width - buttons.length * spacing + 4) / 2;
        for (final Button button : buttons) {
            button.setRectangle(FOOTER_BUTTON_WIDTH, 20, x, this.height - 28);
            this.addRenderableWidget(button);
            x += spacing;
        }
    }

    protected void renderScreenTitle(final GuiGraphicsExtractor graphics) {
        graphics.centeredText(this.font, this.title, this.width / 2, 12, -1);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(this.prevScreen);
    }
}

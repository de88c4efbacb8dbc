// Stand-in for the game's net.minecraft.client.gui.components.AbstractButton.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A widget pressed by a click or by the selection key while focused. */
public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(final int x, final int y, final int width, final int height, final Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        this.onPress(event);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (!this.isActive() || !event.isSelection()) return false;
        // No press sound plays, unlike the game, which plays the button sound before pressing.
        this.onPress(event);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        this.extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
}

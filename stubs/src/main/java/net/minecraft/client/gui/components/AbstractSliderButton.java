// Stand-in for the game's net.minecraft.client.gui.components.AbstractSliderButton.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A slider holding a value from 0 to 1, set by clicking, dragging or the left/right arrow keys. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(final int x, final int y, final int width, final int height, final Component message, final double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    protected void setValue(final double value) {
        final double previous = this.value;
        this.value = Math.clamp(value, 0.0, 1.0);
        if (previous != this.value) this.applyValue();
        this.updateMessage();
    }

    private void setValueFromMouse(final double mouseX) {
        this.setValue((mouseX - (this.getX() + 4)) / (this.width - 8));
    }

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        this.setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(final MouseButtonEvent event, final double dx, final double dy) {
        this.setValueFromMouse(event.x());
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (event.key() != 80 && event.key() != 79) return false;
        // The arrows change the value at once, unlike the game's slider, which first needs the
        // selection key to let the value change.
        this.setValue(this.value + (event.key() == 80 ? -1.0 : 1.0) / (this.width - 8));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        final int knob = this.getX() + (int) (this.value * (this.width - 8));
        graphics.fill(knob, this.getY(), knob + 8, this.getY() + this.height, -1);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        output.add(this.getMessage());
    }
}

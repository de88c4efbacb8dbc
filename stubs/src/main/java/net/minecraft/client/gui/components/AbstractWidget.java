// Stand-in for the game's net.minecraft.client.gui.components.AbstractWidget.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A rectangular control with a message, hover and focus state; primary-button clicks inside it call onClick. */
public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    private int x;
    private int y;
    protected int width;
    protected int height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;
    protected boolean isHovered;
    protected float alpha = 1.0F;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(final int x, final int y, final int width, final int height, final Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        if (!this.visible) return;
        // Hover ignores the scissor, unlike the game, which also requires the pointer to lie
        // inside the current scissor rectangle.
        this.isHovered = this.inside(mouseX, mouseY);
        this.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    @Override
    public void updateNarration(final NarrationElementOutput output) {
        this.updateWidgetNarration(output);
    }

    protected void defaultButtonNarrationText(final NarrationElementOutput output) {
        output.add(this.message);
    }

    @Override
    public NarrationPriority narrationPriority() {
        if (this.focused) return NarrationPriority.FOCUSED;
        return this.isHovered ? NarrationPriority.HOVERED : NarrationPriority.NONE;
    }

    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
    }

    public void onRelease(final MouseButtonEvent event) {
    }

    protected void onDrag(final MouseButtonEvent event, final double dx, final double dy) {
    }

    protected boolean isValidClickButton(final int button) {
        return button == 1;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (!this.isActive() || !this.isValidClickButton(event.button()) || !this.isMouseOver(event.x(), event.y())) return false;
        // No click sound plays before onClick, unlike the game, which plays the widget's down
        // sound here.
        this.onClick(event, doubleClick);
        return true;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (!this.isValidClickButton(event.button())) return false;
        this.onRelease(event);
        return true;
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        if (!this.isValidClickButton(event.button())) return false;
        this.onDrag(event, dx, dy);
        return true;
    }

    private boolean inside(final double x, final double y) {
        return x >= this.x && y >= this.y && x < this.x + this.width && y < this.y + this.height;
    }

    @Override
    public boolean isMouseOver(final double x, final double y) {
        return this.isActive() && this.inside(x, y);
    }

    public boolean isActive() {
        return this.visible && this.active;
    }

    public boolean isHovered() {
        return this.isHovered;
    }

    @Override
    public void setFocused(final boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return this.focused;
    }

    @Override
    public ComponentPath nextFocusPath(final FocusNavigationEvent event) {
        return this.isActive() && !this.isFocused() ? ComponentPath.leaf(this) : null;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public void setX(final int x) {
        this.x = x;
    }

    public void setY(final int y) {
        this.y = y;
    }

    public void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    public void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public void setRectangle(final int width, final int height, final int x, final int y) {
        this.setSize(width, height);
        this.setPosition(x, y);
    }

    public int getRight() {
        return this.x + this.width;
    }

    public int getBottom() {
        return this.y + this.height;
    }

    public ScreenRectangle getRectangle() {
        return new ScreenRectangle(this.x, this.y, this.width, this.height);
    }

    public Component getMessage() {
        return this.message;
    }

    public void setMessage(final Component message) {
        this.message = message;
    }

    public Tooltip getTooltip() {
        return this.tooltip;
    }

    public void setTooltip(final Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public void setAlpha(final float alpha) {
        this.alpha = alpha;
    }
}

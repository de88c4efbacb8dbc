// Stand-in for the game's net.minecraft.client.gui.screens.Screen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * A full-window GUI: holds widgets, routes input to them, and closes on Escape. {@link #init(int, int)}
 * sizes it and rebuilds its widgets.
 */
public abstract class Screen implements ContainerEventHandler, Renderable {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(final Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = this.minecraft.font;
    }

    public Component getTitle() {
        return this.title;
    }

    /** Sizes the screen and builds its widgets. */
    public void init(final int width, final int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = this.minecraft.font;
        this.width = width;
        this.height = height;
        this.rebuildWidgets();
    }

    public void resize(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.repositionElements();
    }

    protected void init() {
    }

    protected void setInitialFocus() {
    }

    protected void repositionElements() {
        this.rebuildWidgets();
    }

    protected void rebuildWidgets() {
        this.clearWidgets();
        this.setFocused(null);
        this.init();
        this.setInitialFocus();
    }

    public void added() {
    }

    public void removed() {
    }

    public void tick() {
    }

    public void onClose() {
        this.minecraft.setScreenAndShow(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(final T widget) {
        this.renderables.add(widget);
        return this.addWidget(widget);
    }

    protected <T extends Renderable> T addRenderableOnly(final T renderable) {
        this.renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(final T widget) {
        this.children.add(widget);
        return widget;
    }

    protected void removeWidget(final GuiEventListener widget) {
        if (widget instanceof final Renderable renderable) this.renderables.remove(renderable);
        this.children.remove(widget);
        if (this.focused == widget) this.setFocused(null);
    }

    protected void clearWidgets() {
        this.renderables.clear();
        this.children.clear();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return this.children;
    }

    @Override
    public GuiEventListener getFocused() {
        return this.focused;
    }

    @Override
    public void setFocused(final GuiEventListener focused) {
        if (this.focused == focused) return;
        if (this.focused != null) this.focused.setFocused(false);
        this.focused = focused;
        if (focused != null) focused.setFocused(true);
    }

    @Override
    public boolean isDragging() {
        return this.dragging;
    }

    @Override
    public void setDragging(final boolean dragging) {
        this.dragging = dragging;
    }

    protected void clearFocus() {
        final ComponentPath path = this.getCurrentFocusPath();
        if (path != null) path.applyFocus(false);
    }

    protected void changeFocus(final ComponentPath path) {
        this.clearFocus();
        path.applyFocus(true);
    }

    /** Escape closes; Tab and the arrow keys move focus when the focused widget does not use the key. */
    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (event.isEscape() && this.shouldCloseOnEsc()) {
            this.onClose();
            return true;
        }
        if (ContainerEventHandler.super.keyPressed(event)) return true;
        final FocusNavigationEvent navigation = switch (event.key()) {
            case KeyEvent.TAB -> new FocusNavigationEvent.TabNavigation(!event.hasShiftDown());
            case 79 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.RIGHT);
            case 80 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.LEFT);
            case 81 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.DOWN);
            case 82 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.UP);
            default -> null;
        };
        if (navigation == null) return false;
        final ComponentPath path = this.nextFocusPath(navigation);
        if (path == null) return false;
        this.changeFocus(path);
        return true;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        this.extractBackground(graphics, mouseX, mouseY, partialTick);
        for (final Renderable renderable : List.copyOf(this.renderables)) renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * The game's version also draws the deferred tooltip and subtitles; this stub only delegates,
     * so tooltips set for the next frame never appear.
     */
    public void extractRenderStateWithTooltipAndSubtitles(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        this.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        this.extractTransparentBackground(graphics);
    }

    public void extractTransparentBackground(final GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);
    }
}

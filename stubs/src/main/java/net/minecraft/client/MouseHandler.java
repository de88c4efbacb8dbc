// Stand-in for the game's net.minecraft.client.MouseHandler.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Tracks the pointer in window pixels and delivers buttons, moves, drags and scrolls to the open
 * screen in GUI units; with no screen open, presses count as key-binding clicks.
 */
public class MouseHandler {
    private static final long DOUBLE_CLICK_NANOS = 250_000_000L;
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int heldButton = -1;
    private int lastButton = -1;
    private long lastClick;

    public MouseHandler(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double getScaledXPos(final Window window) {
        return this.xpos * window.getGuiScaledWidth() / window.getWidth();
    }

    public double getScaledYPos(final Window window) {
        return this.ypos * window.getGuiScaledHeight() / window.getHeight();
    }

    public void onMove(final double x, final double y) {
        final Window window = this.minecraft.getWindow();
        final double oldX = this.getScaledXPos(window);
        final double oldY = this.getScaledYPos(window);
        this.xpos = x;
        this.ypos = y;
        final Screen screen = this.minecraft.gui.screen();
        if (screen == null) return;
        final double scaledX = this.getScaledXPos(window);
        final double scaledY = this.getScaledYPos(window);
        screen.mouseMoved(scaledX, scaledY);
        if (this.heldButton >= 0) {
            screen.mouseDragged(new MouseButtonEvent(scaledX, scaledY, this.heldButton), scaledX - oldX, scaledY - oldY);
        }
    }

    public void onButton(final int button, final boolean pressed, final int modifiers) {
        final Screen screen = this.minecraft.gui.screen();
        if (screen == null) {
            if (pressed) KeyMapping.click(-button);
            KeyMapping.set(-button, pressed);
            return;
        }
        final Window window = this.minecraft.getWindow();
        final MouseButtonEvent event = new MouseButtonEvent(this.getScaledXPos(window), this.getScaledYPos(window), button, modifiers);
        if (pressed) {
            final long now = System.nanoTime();
            final boolean doubleClick = button == this.lastButton && now - this.lastClick < DOUBLE_CLICK_NANOS;
            this.lastButton = button;
            this.lastClick = now;
            this.heldButton = button;
            screen.mouseClicked(event, doubleClick);
        } else {
            if (this.heldButton == button) this.heldButton = -1;
            screen.mouseReleased(event);
        }
    }

    public void onScroll(final double horizontal, final double vertical) {
        final Screen screen = this.minecraft.gui.screen();
        final Window window = this.minecraft.getWindow();
        if (screen != null) screen.mouseScrolled(this.getScaledXPos(window), this.getScaledYPos(window), horizontal, vertical);
    }

    public void resyncMousePosition() {
        final Screen screen = this.minecraft.gui.screen();
        final Window window = this.minecraft.getWindow();
        if (screen != null) screen.mouseMoved(this.getScaledXPos(window), this.getScaledYPos(window));
    }
}

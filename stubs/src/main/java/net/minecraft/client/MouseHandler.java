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
    private double accumulatedDX;
    private double accumulatedDY;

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
        // With no screen open the movement turns the player at the next turnPlayer.
        if (this.minecraft.gui.screen() == null) {
            this.accumulatedDX += x - this.xpos;
            this.accumulatedDY += y - this.ypos;
        }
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

    /** Turns the player by the pointer movement since the last turn, while no screen is open. */
    public void turnPlayer(final double movementTime) {
        final double dx = this.accumulatedDX;
        final double dy = this.accumulatedDY;
        this.accumulatedDX = 0.0;
        this.accumulatedDY = 0.0;
        // Turns by the raw pixel deltas and ignores movementTime, unlike the game, which scales
        // the movement by the mouse-sensitivity option and can smooth it.
        if (this.minecraft.player != null) this.minecraft.player.turn(dx, dy);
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
        // With no screen open the scroll is dropped, unlike the game, which then moves the
        // player's hotbar selection.
        if (screen != null) screen.mouseScrolled(this.getScaledXPos(window), this.getScaledYPos(window), horizontal, vertical);
    }

    public void resyncMousePosition() {
        final Screen screen = this.minecraft.gui.screen();
        final Window window = this.minecraft.getWindow();
        if (screen != null) screen.mouseMoved(this.getScaledXPos(window), this.getScaledYPos(window));
    }
}

// Stand-in for the game's com.mojang.blaze3d.platform.Window.
package com.mojang.blaze3d.platform;

/** The game window's size in pixels and its GUI scale. */
public class Window {
    private int width;
    private int height;
    /**
     * Starts at a fixed scale of 2; the game's window has its scale set from the options.
     */
    private int guiScale = 2;

    public Window(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public int getGuiScale() {
        return this.guiScale;
    }

    public void setGuiScale(final int guiScale) {
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() {
        return Math.ceilDiv(this.width, this.guiScale);
    }

    public int getGuiScaledHeight() {
        return Math.ceilDiv(this.height, this.guiScale);
    }
}

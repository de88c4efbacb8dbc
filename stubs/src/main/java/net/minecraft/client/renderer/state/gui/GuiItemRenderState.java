// Stand-in for the game's net.minecraft.client.renderer.state.gui.GuiItemRenderState.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.world.item.ItemStack;

/** An item queued for drawing in the GUI at a position. */
public class GuiItemRenderState {
    private final ItemStack stack;
    private final int x;
    private final int y;

    public GuiItemRenderState(final ItemStack stack, final int x, final int y) {
        this.stack = stack;
        this.x = x;
        this.y = y;
    }

    public ItemStack stack() {
        return this.stack;
    }

    public int x() {
        return this.x;
    }

    public int y() {
        return this.y;
    }
}

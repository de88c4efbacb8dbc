// Stand-in for the game's net.minecraft.client.gui.render.GuiRenderer.
package net.minecraft.client.gui.render;

/** Turns the queued GUI state into draw calls. */
public class GuiRenderer {
    /** Draws the queued entity and model pictures into their textures; the stand-in draws none. */
    private void preparePictureInPicture() {
    }
}

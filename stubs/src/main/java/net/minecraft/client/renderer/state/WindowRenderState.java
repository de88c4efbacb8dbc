// Stand-in for the game's net.minecraft.client.renderer.state.WindowRenderState.
package net.minecraft.client.renderer.state;

/** The window size this frame is drawn at, in pixels. */
public class WindowRenderState {
    public int width;
    public int height;
}

// Stand-in for the game's frame render state (net.minecraft.client.renderer.state.GameRenderState).
package net.minecraft.client.renderer.state;

/** Everything one frame is drawn from. */
public class GameRenderState {
    public final WindowRenderState windowRenderState = new WindowRenderState();
}

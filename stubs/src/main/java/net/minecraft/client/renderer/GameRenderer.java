// Stand-in for the game's net.minecraft.client.renderer.GameRenderer.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.GameRenderState;

/** Draws each frame from the main camera. */
public class GameRenderer {
    private final Camera.Main mainCamera = new Camera.Main();
    private final GameRenderState gameRenderState = new GameRenderState();

    public Camera mainCamera() {
        return this.mainCamera;
    }

    public GameRenderState gameRenderState() {
        return this.gameRenderState;
    }
}

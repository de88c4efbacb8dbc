// Stand-in for the game's net.minecraft.client.renderer.fog.FogRenderer.
package net.minecraft.client.renderer.fog;

/** Works out the fog for each frame from the camera's surroundings. */
public class FogRenderer {
}

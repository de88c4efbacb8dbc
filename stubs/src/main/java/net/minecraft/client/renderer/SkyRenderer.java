// Stand-in for the game's net.minecraft.client.renderer.SkyRenderer.
package net.minecraft.client.renderer;

/** Draws the sky. */
public class SkyRenderer {
}

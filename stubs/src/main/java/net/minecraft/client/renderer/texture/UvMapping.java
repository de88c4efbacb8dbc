// Stand-in for the game's net.minecraft.client.renderer.texture.UvMapping.
package net.minecraft.client.renderer.texture;

/** Maps a model's texture coordinates into a region of an atlas. */
public record UvMapping(float u0, float u1, float v0, float v1) {
}

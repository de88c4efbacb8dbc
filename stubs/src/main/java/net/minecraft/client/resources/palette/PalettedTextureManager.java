// Stand-in for the game's net.minecraft.client.resources.palette.PalettedTextureManager.
package net.minecraft.client.resources.palette;

/** Holds textures recoloured from palettes. */
public class PalettedTextureManager {
}

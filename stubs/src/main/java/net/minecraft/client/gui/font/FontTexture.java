// Stand-in for the game's net.minecraft.client.gui.font.FontTexture.
package net.minecraft.client.gui.font;

/** A texture that glyph bitmaps are packed into. */
public class FontTexture {
}

// Stand-in for the game's net.minecraft.client.gui.font.providers.BitmapProvider.
package net.minecraft.client.gui.font.providers;

import net.minecraft.resources.Identifier;

/** A font made from a grid of glyphs in one image. */
public class BitmapProvider {
    /** The font definition entry: image file, code point grid, glyph height and ascent. */
    public record Definition(Identifier file, int height, int ascent, int[][] codepointGrid) {
    }
}

// Stand-in for the game's net.minecraft.client.gui.font.providers.BitmapProvider.
package net.minecraft.client.gui.font.providers;

import com.mojang.blaze3d.font.GlyphProvider;

import java.io.IOException;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** A font made from a grid of glyphs in one image. */
public class BitmapProvider {
    /** The font definition entry: image file, code point grid, glyph height and ascent. */
    public record Definition(Identifier file, int height, int ascent, int[][] codepointGrid) {
        /** Loads the glyphs of the image; the stand-in draws nothing, so it reads no pixels and has no glyphs. */
        public GlyphProvider load(final ResourceManager resources) throws IOException {
            return codePoint -> null;
        }
    }
}

// Stand-in for the game's com.mojang.blaze3d.font.GlyphProvider.
package com.mojang.blaze3d.font;

/** A source of glyphs for a font, by code point. */
public interface GlyphProvider extends AutoCloseable {
    UnbakedGlyph getGlyph(int codePoint);

    @Override
    default void close() {
    }
}

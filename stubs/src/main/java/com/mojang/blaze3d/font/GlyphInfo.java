// Stand-in for the game's com.mojang.blaze3d.font.GlyphInfo.
package com.mojang.blaze3d.font;

/** A glyph's metrics: how far the pen moves after it. */
public interface GlyphInfo {
    float getAdvance();

    static GlyphInfo simple(final float advance) {
        return () -> advance;
    }
}

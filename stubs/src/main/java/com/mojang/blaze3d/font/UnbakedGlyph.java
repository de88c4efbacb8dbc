// Stand-in for the game's com.mojang.blaze3d.font.UnbakedGlyph.
package com.mojang.blaze3d.font;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;

/** A glyph before it is placed on a font texture. */
public interface UnbakedGlyph {
    GlyphInfo info();

    BakedGlyph bake(Stitcher stitcher);

    /** Places glyph bitmaps on the font textures. */
    interface Stitcher {
        BakedGlyph stitch(GlyphInfo info, GlyphBitmap bitmap);

        BakedGlyph getMissing();
    }
}

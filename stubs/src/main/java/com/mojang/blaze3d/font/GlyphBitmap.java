// Stand-in for the game's com.mojang.blaze3d.font.GlyphBitmap.
package com.mojang.blaze3d.font;

import com.mojang.renderpearl.api.textures.GpuTexture;

/** A glyph's pixels, uploaded into a font texture. */
public interface GlyphBitmap {
    int getPixelWidth();

    int getPixelHeight();

    float getOversample();

    float getBearingLeft();

    float getBearingTop();

    boolean isColored();

    void upload(int x, int y, GpuTexture texture);
}

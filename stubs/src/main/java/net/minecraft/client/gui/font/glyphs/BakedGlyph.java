// Stand-in for the game's net.minecraft.client.gui.font.glyphs.BakedGlyph.
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.font.GlyphInfo;

import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.network.chat.Style;

/** A glyph placed on a font texture, ready to be drawn. */
public interface BakedGlyph {
    GlyphInfo info();

    TextRenderable.Styled createGlyph(float offsetX, float offsetY, int color, int shadowColor, Style style, float shadowOffsetX, float shadowOffsetY);
}

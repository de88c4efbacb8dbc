/*
 * Checks Ore UI text handling: whitespace collapsing and line-ending normalisation, wrapping at a
 * space with right alignment, and distance-field generation with its padding.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OreUiTextLayoutTest {

    @Test
    void collapsedTextWrapsAtTheOverflowingSpaceAndAligns() {
        // Leading and trailing space is dropped, and the CRLF, tab and doubled spaces each
        // collapse to one space.
        final OreUiCharacters characters = OreUiCharacters.prepare("  one \r\n two\tthree ", OreUiCharacters.LineEndings.NORMALIZE,
            OreUiLines.WhiteSpace.NORMAL, 8.0F, 0.0F);
        assertEquals("one two three", characters.text());
        final float[] advances = new float[characters.characters().size()];
        Arrays.fill(advances, 1.0F);
        // With every advance 1 and a width of 8, "one two" takes 7 and adding " three" overflows,
        // so the break falls at that space.
        final OreUiLines lines = OreUiLines.layout(characters.scalars(), advances, new OreUiFont.LineMetrics(8.0F, 10.0F), 8.0F, 0.0F, 0.0F,
            OreUiLines.WhiteSpace.NORMAL, OreUiLines.OverflowWrap.NORMAL, OreUiLines.Alignment.RIGHT, false);
        assertEquals(List.of("one two", "three"), lines.lines().stream().map(line -> characters.text().substring(line.start(), line.end()).strip()).toList());
        // Right-aligned within the widest line, one line height apart.
        assertEquals(List.of(0.0F, 2.0F), lines.lines().stream().map(OreUiLines.Line::x).toList());
        // The first baseline is 8 from the line metrics, and the next is 10 further down.
        assertEquals(List.of(8.0F, 18.0F), lines.lines().stream().map(OreUiLines.Line::baseline).toList());
    }

    @Test
    void distanceFieldIsHighInsideTheGlyphAndZeroFarOutside() {
        final byte[] glyph = new byte[6 * 6];
        for (int y = 2; y < 4; y++) for (int x = 2; x < 4; x++) glyph[y * 6 + x] = (byte) 255;
        final OreUiDistanceField.Field field = OreUiDistanceField.generate(glyph, 6, 6, 6);
        // 14 is the 6-pixel glyph plus four cells of padding on each side; the row stride of 16 is
        // wider than that.
        assertEquals(14, field.width());
        assertEquals(16, field.stride());
        // Source pixel (2, 2) lands four cells in on each side.
        assertTrue(Byte.toUnsignedInt(field.pixels()[6 * field.stride() + 6]) > 128);
        // The corner lies four cells from the nearest ink, far enough out to be zero.
        assertEquals(0, field.pixels()[0]);
    }
}

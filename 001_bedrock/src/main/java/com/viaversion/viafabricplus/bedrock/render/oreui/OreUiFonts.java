/*
 * Assigns each character of a text to the first font in a fallback list that has a glyph for it,
 * then lets whitespace between two runs of one font join that font. assign walks the fonts in
 * order and queries each only for the contiguous stretches still uncovered (glyph index 0). It
 * records glyph index, font position and advance per character in parallel arrays, which become
 * the immutable Glyph list. Every font reply is checked for length, negative indices and
 * non-finite advances before use.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public record OreUiFonts(List<Glyph> glyphs) {
    /**
     * List.copyOf makes the glyph list immutable and detached from the caller's list.
     */
    public OreUiFonts { glyphs = List.copyOf(glyphs); }

    public interface Font {
        int[] glyphs(int[] scalars) throws IOException;

        float[] advances(int[] scalars) throws IOException;
    }

    public record Glyph(int scalar, int index, int font, float advance) {
    }

    /**
     * Characters no font covers keep glyph index 0, with the font position and advance of the last
     * non-null font tried (position 0 if none was). Example: for "a b", where font 0 covers only
     * the space and font 1 covers the letters, selected is [1, 0, 1] after the first pass.
     */
    public static OreUiFonts assign(final OreUiCharacters characters, final List<? extends Font> fonts) throws IOException {
        final List<? extends Font> ordered = new ArrayList<>(fonts);
        final int[] scalars = characters.scalars();
        // Caps input at 16384 characters and 32 fonts; exceeding either throws before any font is
        // queried.
        if (scalars.length > 16384 || ordered.size() > 32) {
            throw new IOException("OreUI font assignment exceeds limits");
        }
        final int[] glyphs = new int[scalars.length];
        final int[] selected = new int[scalars.length];
        final float[] advances = new float[scalars.length];
        for (int index = 0; index < ordered.size(); index++) {
            final Font font = ordered.get(index);
            if (font == null) {
                continue;
            }
            for (int start = 0; start < scalars.length; ) {
                // Skip characters already covered by an earlier font or by an earlier run of this
                // one.
                while (start < scalars.length && glyphs[start] != 0) {
                    start++;
                }
                int end = start;
                while (end < scalars.length && glyphs[end] == 0) {
                    end++;
                }
                // No uncovered characters remain, so this font has nothing more to do.
                if (start == end) {
                    break;
                }
                final int[] run = Arrays.copyOfRange(scalars, start, end);
                // Characters this font reports as 0 stay uncovered and are retried by later fonts,
                // though their selected and advance values are still overwritten below.
                final int[] assigned = font.glyphs(run);
                requireGlyphs(assigned, run.length);
                final float[] measured = font.advances(run);
                requireAdvances(measured, run.length);
                System.arraycopy(assigned, 0, glyphs, start, run.length);
                System.arraycopy(measured, 0, advances, start, run.length);
                Arrays.fill(selected, start, end, index);
                start = end;
            }
        }
        // Whitespace between two runs of the same font adopts that font when it covers the character
        for (int index = 0; index < scalars.length; index++) {
            if (!whitespace(scalars[index])) {
                continue;
            }
            // Continuing the "a b" example: the neighbours share font 1 and the space has font 0,
            // so font 1 is asked for the space alone. If it returns a nonzero glyph, the space
            // takes font 1 and its advance.
            if (index > 0
                    && index + 1 < scalars.length
                    && selected[index - 1] == selected[index + 1]
                    && selected[index] != selected[index + 1]) {
                final Font font = ordered.get(selected[index + 1]);
                if (font != null) {
                    final int[] one = {scalars[index]};
                    final int[] assigned = font.glyphs(one);
                    requireGlyphs(assigned, 1);
                    if (assigned[0] != 0) {
                        final float[] measured = font.advances(one);
                        requireAdvances(measured, 1);
                        selected[index] = selected[index + 1];
                        advances[index] = measured[0];
                    }
                }
            }
            // Every whitespace character ends with glyph index -1, whether or not it changed font.
            glyphs[index] = -1;
        }
        final List<Glyph> assigned = new ArrayList<>(scalars.length);
        for (int index = 0; index < scalars.length; index++) {
            assigned.add(new Glyph(scalars[index], glyphs[index], selected[index], advances[index]));
        }
        return new OreUiFonts(assigned);
    }

    /**
     * Treats NUL, tab, line feed, vertical tab, form feed and space as whitespace.
     */
    private static boolean whitespace(final int scalar) {
        return scalar == 0 || scalar == '\t' || scalar == '\n' || scalar == 11 || scalar == 12 || scalar == ' ';
    }

    /**
     * Rejects a glyph reply of the wrong length or with negative indices; 0 is allowed and means
     * not covered.
     */
    private static void requireGlyphs(final int[] values, final int count) throws IOException {
        if (values == null || values.length != count) {
            throw new IOException("Invalid OreUI glyph coverage");
        }
        for (final int value : values) {
            if (value < 0) {
                throw new IOException("Invalid OreUI glyph index");
            }
        }
    }

    /**
     * Advances must match the run length and all be finite, since they are copied straight into
     * the result.
     */
    private static void requireAdvances(final float[] values, final int count) throws IOException {
        if (values == null || values.length != count) {
            throw new IOException("Invalid OreUI font advances");
        }
        for (final float value : values) {
            if (!Float.isFinite(value)) {
                throw new IOException("Invalid OreUI font advance");
            }
        }
    }
}

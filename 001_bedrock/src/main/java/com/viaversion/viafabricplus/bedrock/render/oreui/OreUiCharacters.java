package com.viaversion.viafabricplus.bedrock.render.oreui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record OreUiCharacters(List<Scalar> characters, int sourceLength, float trailingAdvance) {
    public OreUiCharacters {
        characters = List.copyOf(characters);
    }

    public enum LineEndings {
        // CR and CRLF each become a single LF.
        NORMALIZE,
        // Both CR and LF are dropped.
        REMOVE,
        // CR is dropped; LF is kept.
        IGNORE_CR
    }
    public record Scalar(int value, int sourceOffset) {}

    public static OreUiCharacters prepare(
        String source, LineEndings endings, OreUiLines.WhiteSpace whiteSpace,
        float fontPixels, float renderedLetterSpacing
    ) {
        Objects.requireNonNull(source);
        Objects.requireNonNull(endings);
        Objects.requireNonNull(whiteSpace);
        if (source.length() > 32768 || !Float.isFinite(fontPixels)
            || fontPixels <= 0F || fontPixels > 1024F
            || !Float.isFinite(renderedLetterSpacing)) {
            throw new IllegalArgumentException("Invalid OreUI text bounds");
        }

        List<Scalar> decoded = new ArrayList<>();
        boolean pendingCarriageReturn = false;
        int visited = 0;
        for (int offset = 0; offset < source.length();) {
            char first = source.charAt(offset);
            if (Character.isSurrogate(first)
                && (!Character.isHighSurrogate(first)
                    || offset + 1 == source.length()
                    || !Character.isLowSurrogate(source.charAt(offset + 1)))) {
                throw new IllegalArgumentException("Invalid OreUI Unicode text");
            }
            // Count scalars, not UTF-16 units.
            if (++visited > 16384) {
                throw new IllegalArgumentException("OreUI text exceeds character limits");
            }
            int scalar = source.codePointAt(offset);
            int sourceOffset = offset;
            offset += Character.charCount(scalar);
            if (scalar == '\r') {
                if (endings == LineEndings.NORMALIZE) {
                    decoded.add(new Scalar('\n', sourceOffset));
                }
                pendingCarriageReturn = true;
                continue;
            }
            // REMOVE drops every LF; NORMALIZE drops the LF of a CRLF pair,
            // whose CR has already produced the line break.
            if (scalar == '\n' && (endings == LineEndings.REMOVE
                || endings == LineEndings.NORMALIZE && pendingCarriageReturn)) {
                pendingCarriageReturn = false;
                continue;
            }
            decoded.add(new Scalar(scalar, sourceOffset));
            pendingCarriageReturn = false;
        }

        if (whiteSpace == OreUiLines.WhiteSpace.PRE || whiteSpace == OreUiLines.WhiteSpace.PRE_WRAP) {
            return new OreUiCharacters(decoded, source.length(), 0F);
        }

        // A trailing horizontal space still contributes a quarter-em advance
        // plus the letter spacing, even though it is collapsed away below.
        float trailingAdvance = 0F;
        if (!decoded.isEmpty() && horizontalSpace(decoded.getLast().value)) {
            trailingAdvance = fontPixels * .25F + renderedLetterSpacing;
        }
        if (!Float.isFinite(trailingAdvance)) throw new IllegalArgumentException("Invalid OreUI trailing advance");

        List<Scalar> collapsed = new ArrayList<>();
        // Runs of horizontal whitespace and line breaks collapse to one space;
        // leading and trailing spaces are dropped.
        for (Scalar current : decoded) {
            if (horizontalSpace(current.value) || current.value == '\r' || current.value == '\n') {
                if (!collapsed.isEmpty() && collapsed.getLast().value != ' ') {
                    collapsed.add(new Scalar(' ', current.sourceOffset));
                }
            } else {
                collapsed.add(current);
            }
        }
        if (!collapsed.isEmpty() && collapsed.getLast().value == ' ') collapsed.removeLast();
        return new OreUiCharacters(collapsed, source.length(), trailingAdvance);
    }

    public int[] scalars() {
        return characters.stream().mapToInt(Scalar::value).toArray();
    }

    public String text() {
        return new String(scalars(), 0, characters.size());
    }

    /** Maps a layout index back to the caller's UTF-16 offset; the end maps to the source length. */
    public int sourceOffset(int layoutIndex) {
        return layoutIndex == characters.size() ? sourceLength : characters.get(layoutIndex).sourceOffset;
    }

    private static boolean horizontalSpace(int scalar) {
        return scalar == '\u0000' || scalar == '\t' || scalar == '\u000b' || scalar == '\f' || scalar == ' ';
    }
}

// Stand-in for the game's net.minecraft.client.StringSplitter.
package net.minecraft.client;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Measures text with a fixed width per character. */
public class StringSplitter {
    private final float charWidth;

    public StringSplitter(final float charWidth) {
        this.charWidth = charWidth;
    }

    public float stringWidth(final String text) {
        // Every code point counts the same fixed width, unlike the game, where width depends on
        // each glyph and its style.
        return text == null ? 0.0F : text.codePointCount(0, text.length()) * this.charWidth;
    }

    public float stringWidth(final Component text) {
        final int[] count = {0};
        text.visit((style, value) -> {
            count[0] += value.codePointCount(0, value.length());
            return Optional.empty();
        }, Style.EMPTY);
        return count[0] * this.charWidth;
    }

    public float stringWidth(final FormattedCharSequence text) {
        final int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * this.charWidth;
    }
}

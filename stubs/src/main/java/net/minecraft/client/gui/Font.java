// Stand-in for the game's net.minecraft.client.gui.Font.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Text measuring: every character is {@link #CHAR_WIDTH} wide, lines are {@link #lineHeight} high. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    public StringSplitter getSplitter() {
        return this.splitter;
    }

    public int width(final String text) {
        return (int) this.splitter.stringWidth(text);
    }

    public int width(final Component text) {
        return (int) this.splitter.stringWidth(text);
    }

    public int width(final FormattedCharSequence text) {
        return (int) this.splitter.stringWidth(text);
    }

    /**
     * Wraps the text into lines no wider than {@code width}: a line breaks after its last space
     * that fits, or mid-word when a word alone is too wide; a newline always breaks.
     */
    public List<FormattedCharSequence> split(final Component text, final int width) {
        final List<Integer> codePoints = new ArrayList<>();
        final List<Style> styles = new ArrayList<>();
        text.visit((style, value) -> {
            value.codePoints().forEach(codePoint -> {
                codePoints.add(codePoint);
                styles.add(style);
            });
            return Optional.empty();
        }, Style.EMPTY);
        final List<FormattedCharSequence> lines = new ArrayList<>();
        // Lines break by character count at a fixed width per character, unlike the game, which
        // measures each glyph's real width.
        final int perLine = Math.max(1, width / CHAR_WIDTH);
        int start = 0;
        while (start < codePoints.size()) {
            int end = start;
            int lastSpace = -1;
            while (end < codePoints.size() && codePoints.get(end) != '\n' && end - start < perLine) {
                if (codePoints.get(end) == ' ') lastSpace = end;
                end++;
            }
            int next = end;
            if (end < codePoints.size() && codePoints.get(end) == '\n') {
                next = end + 1;
            } else if (end < codePoints.size() && codePoints.get(end) == ' ') {
                next = end + 1;
            } else if (end < codePoints.size() && lastSpace >= 0) {
                end = lastSpace;
                next = lastSpace + 1;
            }
            final List<FormattedCharSequence> parts = new ArrayList<>();
            for (int i = start; i < end; i++) parts.add(FormattedCharSequence.codepoint(codePoints.get(i), styles.get(i)));
            lines.add(FormattedCharSequence.composite(parts));
            start = next;
        }
        return lines;
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}

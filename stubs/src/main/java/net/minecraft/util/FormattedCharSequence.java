// Stand-in for the game's net.minecraft.util.FormattedCharSequence: styled code points fed one by one to a sink.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {

    FormattedCharSequence EMPTY = sink -> true;

    /** Feeds every code point in order; false when the sink stopped early. */
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence codepoint(final int codePoint, final Style style) {
        return sink -> sink.accept(0, style, codePoint);
    }

    static FormattedCharSequence forward(final String text, final Style style) {
        return sink -> {
            for (int index = 0; index < text.length(); ) {
                // A lone surrogate reaches the sink unchanged here, while the game's decomposer
                // feeds U+FFFD in its place.
                final int codePoint = text.codePointAt(index);
                if (!sink.accept(index, style, codePoint)) {
                    return false;
                }
                index += Character.charCount(codePoint);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(final List<FormattedCharSequence> parts) {
        final List<FormattedCharSequence> copy = List.copyOf(parts);
        return sink -> {
            for (final FormattedCharSequence part : copy) {
                if (!part.accept(sink)) {
                    return false;
                }
            }
            return true;
        };
    }
}

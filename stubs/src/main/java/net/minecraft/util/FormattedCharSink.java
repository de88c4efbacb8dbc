// Stand-in for the game's net.minecraft.util.FormattedCharSink: receives one styled code point.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {

    /** @return false to stop */
    boolean accept(int index, Style style, int codePoint);
}

/*
 * Converts between strings and UTF-8 byte arrays with the JDK's standard charset, in both
 * directions.
 */
package net.draberia.viabedrock.api.io;

import java.nio.charset.StandardCharsets;

/**
 * Text as the game's tags store it: plain UTF-8 bytes. Byte-level text handling (translations,
 * search queries, widths counted in bytes) goes through here.
 */
public final class NbtUtf8 {

    private NbtUtf8() {
    }

    /**
     * Each code point takes one to four bytes, so the array length is a width in bytes rather than
     * in characters.
     */
    public static byte[] encode(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Invalid sequences decode to U+FFFD, as the tag reader does.
     */
    public static String decode(final byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

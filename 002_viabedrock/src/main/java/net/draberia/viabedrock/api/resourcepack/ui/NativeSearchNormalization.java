/*
 * Lower-cases recipe names and search queries the same way, so matching can compare bytes.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Folds names and queries for recipe search.
 */
public final class NativeSearchNormalization {

    private NativeSearchNormalization() {
    }

    /**
     * Valid UTF-8 is lower-cased as text; other bytes only have their ASCII letters lower-cased.
     * Formatting codes are kept.
     */
    public static byte[] normalize(final byte[] value) {
        try {
            // The fresh decoder reports malformed input instead of replacing it, so any invalid
            // byte falls through to the byte-wise branch.
            final String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(value)).toString();
            // Locale.ROOT keeps the mapping the same on every system locale, for example for "I".
            return text.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        } catch (final CharacterCodingException invalid) {
            final byte[] result = value.clone();
            for (int i = 0; i < result.length; i++) {
                // Bytes of 0x80 and above are negative in Java, so only the ASCII range A to Z can
                // match; multibyte sequences are left alone.
                if (result[i] >= 'A' && result[i] <= 'Z') result[i] += 'a' - 'A';
            }
            return result;
        }
    }

}

/*
 * Matches recipe names against a search query as UTF-8 bytes. The query is normalized once in the
 * constructor and each candidate is normalized in matchesName. A match needs the query as a
 * contiguous substring, and in PLAYER_WORD_PREFIX mode also a query word that starts some word of
 * the name. matches tries the name before the tooltip label and fetches each only when needed.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

public final class NativeRecipeSearch {

    public enum Mode {
        COOKING,
        PLAYER_SUBSTRING,
        // Substring match that also needs a query word to prefix a word of the name.
        PLAYER_WORD_PREFIX
    }

    private final byte[] query;
    private final Mode mode;

    public NativeRecipeSearch(final String query, final Mode mode) {
        this(query.getBytes(StandardCharsets.UTF_8), mode);

    }

    public NativeRecipeSearch(final byte[] query, final Mode mode) {
        this.query = NativeSearchNormalization.normalize(Objects.requireNonNull(query));
        this.mode = Objects.requireNonNull(mode);
    }

    public boolean isEmpty() {
        return this.query.length == 0;
    }

    /**
     * An empty query matches without calling either supplier; COOKING compares the name with its
     * formatting left in, while the tooltip label is always stripped.
     */
    public boolean matches(final Supplier<byte[]> name, final Supplier<byte[]> tooltipLabel) {
        return isEmpty()
                || matchesName(this.mode == Mode.COOKING ? name.get() : stripFormatting(name.get()))
                || matchesName(stripFormatting(tooltipLabel.get()));
    }

    // Removes UTF-8 encoded section sign formatting codes (0-9, a-w).
    public static byte[] stripFormatting(final byte[] value) {
        final java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream(value.length);
        // State 0 copies bytes, 1 follows a 0xC2 byte, and 2 follows 0xC2 0xA7, the UTF-8 encoding
        // of the section sign.
        int state = 0;
        for (final byte rawByte : value) {
            final int octet = Byte.toUnsignedInt(rawByte);
            if (state == 0) {
                if (octet == 0xC2) state = 1; else output.write(octet);
            } else if (state == 1) {
                if (octet == 0xA7) state = 2; else {
                    output.write(0xC2);
                    output.write(octet);
                    state = 0;
                }
            } else {
                // A code byte drops all three bytes, e.g. "§aIron" becomes "Iron"; any other byte
                // is written back after the sign, so "§zX" is unchanged.
                if (!(octet >= '0' && octet <= '9') && !(octet >= 'a' && octet <= 'w')) {
                    output.write(0xC2);
                    output.write(0xA7);
                    output.write(octet);
                }
                state = 0;
            }
        }
        return output.toByteArray();
    }

    private boolean matchesName(final byte[] rawName) {
        final byte[] name = NativeSearchNormalization.normalize(rawName);
        if (!contains(name)) {
            return false;
        }
        if (this.mode != Mode.PLAYER_WORD_PREFIX) {
            return true;
        }
        // Words are split on single spaces, so for a normalized query "ron" and name "iron" the
        // substring test passes but no word prefixes, giving false.
        for (int queryStart = 0; queryStart < this.query.length;) {
            final int queryEnd = tokenEnd(this.query, queryStart);
            final int length = queryEnd - queryStart;
            for (int nameStart = 0; nameStart < name.length;) {
                final int nameEnd = tokenEnd(name, nameStart);
                if (length <= nameEnd - nameStart
                        && java.util.Arrays.equals(this.query, queryStart, queryEnd, name, nameStart, nameStart + length)) {
                    return true;
                }
                // Skips the space that ends this word.
                nameStart = nameEnd + 1;
            }
            queryStart = queryEnd + 1;
        }
        return false;
    }

    private static int tokenEnd(final byte[] value, final int start) {
        int end = start;
        while (end < value.length && value[end] != ' ') {
            end++;
        }
        return end;
    }

    private boolean contains(final byte[] name) {
        // A query longer than the name runs no iterations and gives false.
        for (int offset = 0; offset <= name.length - this.query.length; offset++) {
            if (Arrays.equals(this.query, 0, this.query.length, name, offset, offset + this.query.length)) {
                return true;
            }
        }
        return false;
    }

}

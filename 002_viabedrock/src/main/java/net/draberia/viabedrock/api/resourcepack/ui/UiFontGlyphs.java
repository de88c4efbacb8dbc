/*
 * Works out which Unicode code points a TrueType font can draw by reading its cmap table, and
 * keeps the result as a BitSet with one bit per code point. read walks the font's table directory
 * to the cmap table. readCmap then picks one Unicode subtable and sets a bit for every character
 * it maps to a nonzero glyph, and malformed tables yield the shared empty set. supports checks
 * text against that set. encode and decode turn the set into a compressed Base64 string and back,
 * caching the string on the instance.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.BitSet;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

final class UiFontGlyphs {
    /**
     * One bit for each code point up to 0x10FFFF, rounded up to whole bytes: 1114112 bits make
     * 139264 bytes, the largest bitmap decode accepts.
     */
    private static final int MAX_BYTES = (1114112 + 8 - 1) / 8;
    /**
     * Shared result for unreadable fonts; no method here modifies characters after construction,
     * so sharing it is harmless.
     */
    private static final UiFontGlyphs EMPTY = new UiFontGlyphs(new BitSet());

    private final BitSet characters;
    /**
     * Filled lazily by encode, or set by decode to the string it parsed, so a decoded set
     * re-encodes to the identical string.
     */
    private String encoded;

    private UiFontGlyphs(final BitSet characters) {
        this.characters = characters;
    }

    /**
     * Stops at the first code point without a bit, and an empty string is supported. A formatting
     * pair is skipped whole, but a section sign at the very end has nothing after it and is looked
     * up like any other character. Surrogate pairs count as one code point, e.g. U+1F600 advances
     * i by 2.
     */
    boolean supports(final String text) {
        for (int i = 0; i < text.length(); ) {
            final int code = text.codePointAt(i);
            i += Character.charCount(code);
            // A section sign starts a formatting code; skip the code character as well
            if (code == 0xA7 && i < text.length()) {
                i += Character.charCount(text.codePointAt(i));
                continue;
            }
            if (!this.characters.get(code)) return false;
        }
        return true;
    }

    /**
     * Deflates the BitSet's byte array and Base64-encodes it; the work is done once and the string
     * is reused afterwards.
     */
    String encode() {
        if (this.encoded == null) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DeflaterOutputStream compressed = new DeflaterOutputStream(bytes)) {
                compressed.write(this.characters.toByteArray());
            } catch (IOException e) {
                throw new IllegalStateException("Cannot encode UI font coverage", e);
            }
            this.encoded = Base64.getEncoder().encodeToString(bytes.toByteArray());
        }
        return this.encoded;
    }

    static UiFontGlyphs decode(final String encoded) {
        // Rejects oversized input before any Base64 or inflate work.
        if (encoded.length() > 187050) {
            throw new IllegalArgumentException("UI font coverage exceeds Unicode bounds");
        }
        try (InflaterInputStream stream = new InflaterInputStream(
            new ByteArrayInputStream(Base64.getDecoder().decode(encoded))
        )) {
            // Reading one byte past the limit tells an exactly full bitmap apart from an oversized
            // one without inflating the whole stream. Bad Base64 surfaces as the decoder's
            // IllegalArgumentException, and corrupt deflate data as an IOException wrapped below.
            final byte[] bytes = stream.readNBytes(MAX_BYTES + 1);
            if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("UI font coverage exceeds Unicode bounds");
            final UiFontGlyphs result = new UiFontGlyphs(BitSet.valueOf(bytes));
            result.encoded = encoded;
            return result;
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid UI font coverage", e);
        }
    }

    /**
     * The header needs version 0x00010000 at offset 0, the table count as a u16 at 4, and 16-byte
     * records from offset 12 holding tag, checksum, offset and length. Fonts with another version
     * or without a cmap get the empty set. Only the first cmap record is used.
     */
    static UiFontGlyphs read(final byte[] font) {
        if (font == null || font.length < 12) return EMPTY;
        try {
            final ByteBuffer bytes = ByteBuffer.wrap(font).order(ByteOrder.BIG_ENDIAN);
            final int count = unsigned(bytes, 4);
            if (bytes.getInt(0) != 0x00010000 || count > 256 || 12L + count * 16L > bytes.limit()) return EMPTY;
            for (int i = 0; i < count; i++) {
                final int record = 12 + i * 16;
                // "cmap" table tag
                if (bytes.getInt(record) != 0x636D6170) continue;
                final long offset = Integer.toUnsignedLong(bytes.getInt(record + 8));
                final long length = Integer.toUnsignedLong(bytes.getInt(record + 12));
                // Bounds are checked in long arithmetic so 32-bit offsets cannot wrap. The floor
                // of 4 covers the version and count fields readCmap reads first.
                if (offset + length > bytes.limit() || length < 4) return EMPTY;
                return readCmap(bytes.slice((int) offset, (int) length).order(ByteOrder.BIG_ENDIAN));
            }
        } catch (final IndexOutOfBoundsException | IllegalArgumentException ignored) {
        }
        return EMPTY;
    }

    /**
     * Encoding records are 8 bytes from offset 4: platform, encoding and subtable offset. Platform
     * 0 qualifies except encoding 5, and so do platform 3 encodings 1 and 10. Formats 12 and 13
     * outrank 0, 4 and 6, and among equal ranks the later record wins because only a lower rank is
     * skipped.
     */
    private static UiFontGlyphs readCmap(final ByteBuffer bytes) {
        final int count = unsigned(bytes, 2);
        if (unsigned(bytes, 0) != 0 || 4L + count * 8L > bytes.limit()) return EMPTY;
        ByteBuffer selected = null;
        int priority = -1;
        for (int i = 0; i < count; i++) {
            final int record = 4 + i * 8;
            final int platform = unsigned(bytes, record);
            final int encoding = unsigned(bytes, record + 2);
            if (!(platform == 0 || platform == 3 && (encoding == 1 || encoding == 10)) || platform == 0 && encoding == 5) {
                continue;
            }
            final long offset = Integer.toUnsignedLong(bytes.getInt(record + 4));
            if (offset + 4 > bytes.limit()) return EMPTY;
            final int format = unsigned(bytes, (int) offset);
            final int rank = switch (format) {
                case 0, 4, 6 -> 1;
                case 12, 13 -> 2;
                default -> -1;
            };
            if (rank < 0 || rank < priority) continue;
            // Formats 12 and 13 keep a 32-bit length at offset 4 after a reserved u16; the older
            // formats keep a 16-bit length at offset 2.
            final long length = format >= 12
                ? Integer.toUnsignedLong(bytes.getInt((int) offset + 4))
                : unsigned(bytes, (int) offset + 2);
            if (length < 6 || offset + length > bytes.limit()) return EMPTY;
            selected = bytes.slice((int) offset, (int) length).order(ByteOrder.BIG_ENDIAN);
            priority = rank;
        }
        if (selected == null) return EMPTY;

        final BitSet result = new BitSet();
        switch (unsigned(selected, 0)) {
            case 0 -> {
                // Format 0 is 6 header bytes plus one glyph byte for each of 256 codes.
                if (selected.limit() < 262) return EMPTY;
                for (int c = 0; c < 256; c++) if (selected.get(6 + c) != 0) result.set(c);
            }
            case 6 -> {
                // Format 6 maps entries consecutive codes from start, and a zero glyph id means
                // unmapped.
                final int start = unsigned(selected, 6);
                final int entries = unsigned(selected, 8);
                if (start + entries > 65536 || 10L + entries * 2L > selected.limit()) return EMPTY;
                for (int i = 0; i < entries; i++) if (unsigned(selected, 10 + i * 2) != 0) result.set(start + i);
            }
            case 4 -> {
                // For n segments, endCode is at 14, then a pad word, startCode at 16+2n, idDelta
                // at 16+4n, idRangeOffset at 16+6n and the glyph array from 16+8n. With n = 2
                // these are 14, 20, 24, 28 and 32.
                final int segments = unsigned(selected, 6) / 2;
                if (segments == 0 || unsigned(selected, 6) % 2 != 0 || 16L + segments * 8L > selected.limit()) return EMPTY;
                int previous = -1;
                for (int i = 0; i < segments; i++) {
                    final int end = unsigned(selected, 14 + i * 2);
                    final int start = unsigned(selected, 16 + segments * 2 + i * 2);
                    final int delta = unsigned(selected, 16 + segments * 4 + i * 2);
                    final int word = 16 + segments * 6 + i * 2;
                    final int offset = unsigned(selected, word);
                    // Segments must be well formed and strictly ascending; the check after the
                    // loop also requires the last one to end at 0xFFFF.
                    if (start > end || start <= previous) return EMPTY;
                    for (int c = start; c <= end; c++) {
                        int glyph;
                        if (offset == 0) {
                            // Adding the unsigned delta modulo 65536 equals a signed delta: code
                            // 0x41 with delta 0xFFC3 gives glyph 4.
                            glyph = (c + delta) & 0xFFFF;
                        } else {
                            // A nonzero idRangeOffset counts from its own word. For segment 1 of n
                            // = 2 the word is at 30, so offset 4 points at 34 for c = start, and
                            // the address must fall inside the glyph array.
                            final int address = word + offset + 2 * (c - start);
                            if (address < 16 + segments * 8 || address + 2 > selected.limit()) return EMPTY;
                            glyph = unsigned(selected, address);
                            if (glyph != 0) glyph = (glyph + delta) & 0xFFFF;
                        }
                        if (glyph != 0) result.set(c);
                    }
                    previous = end;
                }
                if (previous != 0xFFFF) return EMPTY;
            }
            case 12, 13 -> {
                final boolean constant = unsigned(selected, 0) == 13;
                // The group count is at 12, and each 12-byte group from offset 16 holds start
                // code, end code and glyph id.
                final long groups = Integer.toUnsignedLong(selected.getInt(12));
                if (16L + groups * 12L > selected.limit()) return EMPTY;
                long previous = -1;
                for (int i = 0; i < groups; i++) {
                    final int record = 16 + i * 12;
                    final long start = Integer.toUnsignedLong(selected.getInt(record));
                    final long end = Integer.toUnsignedLong(selected.getInt(record + 4));
                    final long glyph = Integer.toUnsignedLong(selected.getInt(record + 8));
                    // Groups must ascend without overlap and stay within Unicode, and a format 12
                    // run must not pass glyph 65535.
                    if (start <= previous || start > end || end > 1114111
                        || glyph > 65535
                        || !constant && glyph + end - start > 65535) {
                        return EMPTY;
                    }
                    // In format 12 glyph ids rise along the range, so a zero start glyph leaves
                    // only the first code unmapped: start 0x41, end 0x43, glyph 0 sets 0x42 and
                    // 0x43. In format 13 every code shares the glyph, so glyph 0 leaves the whole
                    // range unset.
                    final int first = (int) start + (!constant && glyph == 0 ? 1 : 0);
                    if ((!constant || glyph != 0) && first <= end) result.set(first, (int) end + 1);
                    previous = end;
                }
            }
            default -> {
                return EMPTY;
            }
        }
        return new UiFontGlyphs(result);
    }

    /**
     * Reads an unsigned 16-bit value in the buffer's byte order, which every caller sets to
     * big-endian.
     */
    private static int unsigned(final ByteBuffer bytes, final int offset) {
        return Short.toUnsignedInt(bytes.getShort(offset));
    }
}

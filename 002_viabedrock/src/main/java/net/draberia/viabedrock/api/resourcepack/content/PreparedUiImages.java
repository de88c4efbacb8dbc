/*
 * Loads a zip catalog of PNG images keyed by the SHA-256 of source images and returns the PNG that
 * matches a given source. read checks an index entry first, then checks every following entry
 * against it by name, size, hash and PNG header. On any mismatch or read error it returns an empty
 * catalog rather than throwing. The bundled catalog is built once, on first use of find, through
 * the Builtin holder class.
 */
package net.draberia.viabedrock.api.resourcepack.content;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.draberia.viabedrock.api.resourcepack.ui.UiTextureLimits;

/**
 * Prepared PNG images for UI textures, looked up by the SHA-256 of the source image.
 */
public final class PreparedUiImages {

    public static final String RESOURCE = "/assets/viabedrock/builtin_ui_images.zip";
    public static final int MAGIC = 0x5549504E;
    public static final int FORMAT = 1;
    public static final int MAX_IMAGES = 32768;
    public static final int MAX_TOTAL_BYTES = 64 << 20;

    private static final int INDEX_HEADER_BYTES = 44; // u32 magic, u32 format, 32 skipped bytes, u32 count
    private static final int INDEX_ENTRY_BYTES = 68;  // 32-byte source SHA-256, 32-byte PNG SHA-256, u32 size
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    private PreparedUiImages() {
    }

    public static byte[] find(final byte[] image) {
        return Builtin.CATALOG.find(image);
    }

    public static Catalog read(final InputStream input) {
        if (input == null) {
            return Catalog.EMPTY;
        }

        try (ZipInputStream zip = new ZipInputStream(input)) {
            final ZipEntry first = zip.getNextEntry();
            if (first == null || !first.getName().equals("0-index") || first.isDirectory()) {
                return Catalog.EMPTY;
            }

            // Reading one byte past the largest valid index lets an oversized index show up as a
            // leftover byte in the available() check below.
            final byte[] index = zip.readNBytes(INDEX_HEADER_BYTES + MAX_IMAGES * INDEX_ENTRY_BYTES + 1);
            final Map<String, Expected> expected = new HashMap<>();
            try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(index))) {
                if (data.readInt() != MAGIC || data.readInt() != FORMAT) {
                    return Catalog.EMPTY;
                }
                data.skipNBytes(32);
                final int count = data.readInt();
                // The remaining bytes must equal count entries exactly; for example, count 2 needs
                // 136 bytes after the 44-byte header.
                if (count < 0 || count > MAX_IMAGES || data.available() != count * INDEX_ENTRY_BYTES) {
                    return Catalog.EMPTY;
                }

                long totalBytes = 0;
                for (int i = 0; i < count; i++) {
                    final String key = HexFormat.of().formatHex(data.readNBytes(32));
                    final byte[] sha256 = data.readNBytes(32);
                    final int size = data.readInt();
                    totalBytes += size;
                    // Each PNG must be 33 bytes to 16 MiB, and the sizes must sum to at most 64
                    // MiB. A source hash listed twice rejects the catalog. Keys are lowercase hex,
                    // so entry names are 64 hex digits plus ".png".
                    if (size < 33 || size > 16 << 20 || totalBytes > MAX_TOTAL_BYTES
                        || expected.putIfAbsent(key + ".png", new Expected(sha256, size)) != null) {
                        return Catalog.EMPTY;
                    }
                }
            }

            final Map<String, byte[]> images = new HashMap<>();
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // remove makes each expected name usable once, so a duplicate or unlisted entry
                // rejects the whole catalog.
                final Expected image = expected.remove(entry.getName());
                if (image == null || entry.isDirectory()) {
                    return Catalog.EMPTY;
                }
                // Asking for one byte more than the listed size exposes entries that are longer
                // than declared.
                final byte[] png = zip.readNBytes(image.length + 1);
                if (png.length != image.length || !Arrays.equals(digest(png), image.sha256) || !validPng(png)) {
                    return Catalog.EMPTY;
                }
                // Drops the ".png" suffix so the key is the bare 64-digit hex hash.
                images.put(entry.getName().substring(0, 64), png);
            }
            // Any listed image that is missing from the zip also yields the empty catalog.
            return expected.isEmpty() ? new Catalog(images) : Catalog.EMPTY;
        } catch (final IOException | RuntimeException ignored) {
            return Catalog.EMPTY;
        }
    }

    private static boolean validPng(final byte[] png) {
        // Requires the PNG signature followed by a first chunk of length 13 with type IHDR. It
        // then checks the IHDR width and height at offsets 16 and 20 against UiTextureLimits.
        return png.length >= 33
            && Arrays.equals(PNG_SIGNATURE, Arrays.copyOf(png, 8))
            && ByteBuffer.wrap(png).getInt(8) == 13
            && ByteBuffer.wrap(png).getInt(12) == 0x49484452
            && UiTextureLimits.supportsDimensions(ByteBuffer.wrap(png).getInt(16), ByteBuffer.wrap(png).getInt(20));
    }

    static byte[] digest(final byte[] data) {
        try {
            // Every Java platform must provide SHA-256, so the AssertionError marks an unreachable
            // path.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (final NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    private record Expected(byte[] sha256, int length) {
    }

    private static final class Builtin {

        /**
         * getResourceAsStream returns null when the resource is absent, and read turns that into
         * the empty catalog.
         */
        private static final Catalog CATALOG = PreparedUiImages.read(PreparedUiImages.class.getResourceAsStream(RESOURCE));
    }

    public static final class Catalog {

        private static final Catalog EMPTY = new Catalog(Map.of());
        private final Map<String, byte[]> images;

        private Catalog(final Map<String, byte[]> images) {
            this.images = Map.copyOf(images);
        }

        public byte[] find(final byte[] image) {
            // Images under 18 bytes lack the header words read below. Empty catalogs and oversized
            // images return null without hashing.
            if (this.images.isEmpty() || image.length < 12 + 6 || image.length > 16 << 20) {
                return null;
            }

            final byte[] png = this.images.get(HexFormat.of().formatHex(digest(image)));
            // Besides a hash match, the stored PNG's width and height must equal the little-endian
            // 16-bit values at bytes 12 and 14 of the source. These are the offsets TgaImage reads
            // its dimensions from.
            if (png == null
                || ByteBuffer.wrap(png).getInt(16) != (Byte.toUnsignedInt(image[12]) | Byte.toUnsignedInt(image[13]) << 8)
                || ByteBuffer.wrap(png).getInt(20) != (Byte.toUnsignedInt(image[14]) | Byte.toUnsignedInt(image[15]) << 8)) {
                return null;
            }
            // Returns a copy so callers cannot modify the cached image.
            return png.clone();
        }
    }
}

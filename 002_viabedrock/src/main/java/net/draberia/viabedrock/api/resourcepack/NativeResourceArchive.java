/*
 * Checks the raw structure of packed source ZIPs and selects files from packs under shared limits.
 * `validateSourceDirectory` parses the end-of-central-directory record and walks each central
 * directory header to make sure the layout is single-disk, non-ZIP64 and self-consistent. `select`
 * gathers, for each pack, the sorted paths that match exact names or suffix filters, checks each
 * path with `validatePath`, and keeps the file count and byte totals across all packs.
 */
package net.draberia.viabedrock.api.resourcepack;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.resourcepack.content.Content;

final class NativeResourceArchive {

    static final int MAX_PACKS = 4096;
    static final int MAX_FILES = 32768;
    static final int MAX_FILE_BYTES = 32 * 1024 * 1024;
    static final int MAX_TOTAL_BYTES = 256 * 1024 * 1024;

    static void validateSourceDirectory(final byte[] packed) throws IOException {
        final ByteBuffer input = ByteBuffer.wrap(packed)
            .order(ByteOrder.LITTLE_ENDIAN);
        int end = -1;
        // The search covers the largest possible archive comment of 65535 bytes, and it ends at
        // once if the data is shorter than 22 bytes.
        final int earliest = Math.max(0, packed.length - 22 - 65535);
        for (int i = packed.length - 22; i >= earliest; i--) {
            if (input.getInt(i) == 0x06054b50) {
                end = i;
                break;
            }
        }
        // The comment length must reach exactly to the end of the data, so trailing bytes or a
        // signature found inside the comment are rejected.
        if (end < 0 || end + 22 + Short.toUnsignedInt(input.getShort(end + 20)) != packed.length) {
            throw new IOException("Missing or ambiguous native source ZIP directory");
        }
        // A ZIP64 locator sits just before the end record, so finding its signature there rejects
        // the archive.
        if (end >= 20 && input.getInt(end - 20) == 0x07064b50) {
            throw new IOException("ZIP64 native sources require an accepted snapshot");
        }
        final int entries = Short.toUnsignedInt(input.getShort(end + 10));
        final long directorySize = Integer.toUnsignedLong(input.getInt(end + 12));
        final long directoryOffset = Integer.toUnsignedLong(input.getInt(end + 16));
        // Requires disk numbers of zero, equal entry counts on the disk and in total, and a
        // directory that ends exactly where the end record starts.
        if (input.getShort(end + 4) != 0 || input.getShort(end + 6) != 0
            || Short.toUnsignedInt(input.getShort(end + 8)) != entries
            || entries > MAX_FILES || directoryOffset + directorySize != end) {
            throw new IOException("Unsupported or oversized native source ZIP directory");
        }

        // The int cast is exact because offset plus size was just checked to equal `end`.
        int cursor = (int) directoryOffset;
        int seen = 0;
        while (cursor < end) {
            if (cursor + 46 > end || input.getInt(cursor) != 0x02014b50 || ++seen > entries) {
                throw new IOException("Invalid native source ZIP directory entry");
            }
            // Each header takes 46 bytes plus its name, extra and comment lengths, so a 5-byte
            // name with no extra or comment moves the cursor by 51.
            cursor += 46
                + Short.toUnsignedInt(input.getShort(cursor + 28))
                + Short.toUnsignedInt(input.getShort(cursor + 30))
                + Short.toUnsignedInt(input.getShort(cursor + 32));
        }
        if (cursor != end || seen != entries) {
            throw new IOException("Mismatched native source ZIP directory");
        }
    }

    static List<Map<String, byte[]>> select(
        final List<Content> packs, final Predicate<String> allowed,
        final List<String> exactPaths, final List<String> suffixes
    ) throws IOException {
        if (packs.size() > MAX_PACKS) throw new IOException("Too many native resource packs");
        final List<Map<String, byte[]>> result = new ArrayList<>();
        long total = 0;
        int files = 0;
        for (Content pack : packs) {
            // The sorted set removes paths found twice and fixes the order in which files are read
            // and added.
            final TreeSet<String> paths = new TreeSet<>();
            // Exact paths are not filtered by `allowed`, so an exact path that the predicate
            // rejects makes `validatePath` throw.
            for (String exact : exactPaths) {
                if (pack.contains(exact)) paths.add(exact);
            }
            for (String suffix : suffixes) {
                for (String path : pack.getFilesDeep("", suffix)) {
                    if (allowed.test(path)) paths.add(path);
                }
            }
            final Map<String, byte[]> contents = new LinkedHashMap<>();
            for (String path : paths) {
                validatePath(path, allowed);
                final byte[] bytes = pack.get(path);
                total += bytes.length;
                // The file count and the byte total accumulate across all packs, while the 32 MiB
                // limit applies to each file.
                if (++files > MAX_FILES || bytes.length > MAX_FILE_BYTES || total > MAX_TOTAL_BYTES) {
                    throw new IOException("Native resources exceed limits");
                }
                contents.put(path, bytes);
            }
            result.add(Collections.unmodifiableMap(contents));
        }
        return List.copyOf(result);
    }

    static void validatePath(final String path, final Predicate<String> allowed) throws IOException {
        if (!allowed.test(path) || path.length() > 512 || path.indexOf('\\') >= 0 || path.indexOf('\0') >= 0) {
            throw new IOException("Invalid native resource path");
        }
        // The -1 split keeps empty components, so "/a", "a/" and "a//b" fail just like "." and
        // ".." components do.
        for (String component : path.split("/", -1)) {
            if (component.isEmpty() || component.equals(".") || component.equals("..")) {
                throw new IOException("Invalid native resource path");
            }
        }
    }

    private NativeResourceArchive() { }

}

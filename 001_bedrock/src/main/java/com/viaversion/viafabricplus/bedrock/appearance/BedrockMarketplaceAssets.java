/*
 * Unpacks a persona or emote pack archive held in memory into an immutable map of paths to file
 * bytes, refusing archives over a file count or total size limit.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Persona and emote packs.
 */
final class BedrockMarketplaceAssets {
    private static final int MAX_FILES = 1024;
    /**
     * 32 << 20 is 33,554,432 bytes, the cap on the summed size of all files in one archive.
     */
    private static final int MAX_BYTES = 32 << 20;

    private BedrockMarketplaceAssets() {
    }

    /**
     * Unpacks a pack archive; every entry must have a safe relative path.
     */
    static Pack read(final String id, final byte[] archive) throws IOException {
        final Map<String, byte[]> files = new LinkedHashMap<>();
        long total = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Each name goes through BedrockBuiltinAssets.validPath before any of its bytes
                // are kept.
                BedrockBuiltinAssets.validPath(entry.getName());
                // Reading at most one byte past the cap bounds the memory taken by one entry,
                // while still letting an oversized entry push total over the limit.
                final byte[] file = zip.readNBytes(MAX_BYTES + 1);
                total += file.length;
                // A 1025th file, a total above the cap, or a path seen twice each rejects the
                // whole archive.
                if (files.size() >= MAX_FILES || total > MAX_BYTES || files.put(entry.getName(), file) != null) {
                    throw new IOException("Invalid pack archive " + id);
                }
            }
        }
        return new Pack(id, Map.copyOf(files));
    }

    /**
     * A pack's files by path.
     */
    record Pack(String id, Map<String, byte[]> files) {
    }
}

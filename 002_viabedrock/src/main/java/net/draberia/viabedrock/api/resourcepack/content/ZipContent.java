/*
 * Loads a ZIP archive into the in-memory entry map and keeps the original bytes so they can be
 * handed back unchanged. The constructor stores a private copy, reads every file entry with a size
 * and CRC check, and then records a SHA-256 hash for each stored path. sourceZip later compares
 * the current entries against those hashes and either returns the original bytes or rebuilds the
 * archive through toZip.
 */
package net.draberia.viabedrock.api.resourcepack.content;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

public class ZipContent extends InMemoryContent {

    /**
     * Private copy of the archive, only ever handed out as a fresh clone so callers cannot alter
     * it.
     */
    private final byte[] sourceZip;
    /**
     * SHA-256 of each entry as first loaded, keyed by normalized path and never changed after the
     * constructor.
     */
    private final Map<String, byte[]> sourceHashes = new HashMap<>();

    public ZipContent(final byte[] zipData) throws IOException {
        this.sourceZip = zipData.clone();

        try (final SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel(this.sourceZip); final ZipFile archive = ZipFile.builder().setSeekableByteChannel(channel).get()) {
            final Enumeration<ZipArchiveEntry> entries = archive.getEntriesInPhysicalOrder();
            while (entries.hasMoreElements()) {
                final ZipArchiveEntry zipEntry = entries.nextElement();
                if (zipEntry.isDirectory()) continue;

                // Backslashes become slashes and runs of slashes collapse, so "a\\\\b" and "a//b"
                // both give "a/b". Entries that normalize to the same path overwrite each other,
                // and the later one in physical order wins.
                final String path = zipEntry.getName().replace('\\', '/').replaceAll("/{2,}", "/");
                try (final CheckedInputStream input = new CheckedInputStream(archive.getInputStream(zipEntry), new CRC32())) {
                    final byte[] data = input.readAllBytes();
                    // The data is read in full before the CRC is taken, so a truncated or
                    // corrupted entry fails the whole constructor with a ZipException.
                    if (data.length != zipEntry.getSize() || input.getChecksum().getValue() != zipEntry.getCrc()) {
                        throw new ZipException("ZIP entry size or checksum does not match its central directory");
                    }
                    this.content.put(path, data);
                }
            }
        }

        final MessageDigest digest = digest();
        this.content.forEach((path, bytes) -> this.sourceHashes.put(path, digest.digest(bytes)));
    }

    public byte[] sourceZip() throws IOException {
        // Reuse the original archive bytes if no entry was added, removed or modified
        if (this.sourceHashes.size() == this.content.size()) {
            boolean unchanged = true;
            final MessageDigest digest = digest();
            for (var entry : this.content.entrySet()) {
                if (!Arrays.equals(this.sourceHashes.get(entry.getKey()), digest.digest(entry.getValue()))) {
                    unchanged = false;
                    break;
                }
            }
            if (unchanged) return this.sourceZip.clone();
        }
        return this.toZip();
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception is rethrown unchecked.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

}

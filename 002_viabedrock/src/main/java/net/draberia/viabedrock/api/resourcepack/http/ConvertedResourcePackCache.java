/*
 * Builds one cache key from the full content of an ordered stack of resource packs, so that
 * converted output can be reused when the same stack comes back. Every pack is walked through its
 * Content: the file list from getFilesDeep, then each file's bytes, all fed into a single digest.
 * The key follows whatever order getFilesDeep returns the paths in, as well as the order of the
 * packs themselves.
 */
package net.draberia.viabedrock.api.resourcepack.http;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;

/**
 * Keys for caches of what is converted from a pack stack.
 */
public final class ConvertedResourcePackCache {

    private ConvertedResourcePackCache() {
    }

    /**
     * SHA-256 in hex over every pack in order, each as its file count followed by each path and
     * file, every part preceded by its length. Equal stacks give equal keys; any change of order,
     * path or byte gives another.
     */
    public static String fingerprint(final Collection<ResourcePack> packs) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
        // Counts and lengths are 4-byte big-endian prefixes that mark where each part ends.
        // Without them, path "ab" with data "c" and path "a" with data "bc" would feed the same
        // bytes. In the same way, one pack of two files could hash like two packs of one file
        // each.
        digest.update(ByteBuffer.allocate(4).putInt(packs.size()).array());
        for (final ResourcePack pack : packs) {
            final Content content = pack.content();
            final List<String> paths = content.getFilesDeep("", "");
            digest.update(ByteBuffer.allocate(4).putInt(paths.size()).array());
            for (final String path : paths) {
                final byte[] name = path.getBytes(StandardCharsets.UTF_8);
                final byte[] data = content.get(path);
                digest.update(ByteBuffer.allocate(4).putInt(name.length).array());
                digest.update(name);
                digest.update(ByteBuffer.allocate(4).putInt(data.length).array());
                digest.update(data);
            }
        }
        // The 32-byte digest becomes 64 lowercase hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }

}

/*
 * Matches a server host against a fixed set of hashed host patterns, loaded once from a bundled
 * resource when the class initialises. isBlacklisted normalises the host, hashes it, then hashes
 * each shorter wildcard form, so only hashes are ever compared. An empty set makes every check
 * return false at once.
 */
package net.draberia.viabedrock.api.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;

/**
 * Servers the client warns about before joining. The list holds SHA-1 hashes (lower-case hex)
 * of host patterns, one per line, in the bundled file; a missing file means an empty list.
 */
public final class ServerBlacklist {

    private static final String RESOURCE = "/assets/viabedrock/data/bedrock/server_blacklist.txt";
    /**
     * Loaded in the static initialiser; an I/O error while reading escapes from class
     * initialisation.
     */
    private static final Set<String> HASHES = load();

    private ServerBlacklist() {
    }

    /**
     * Checks the host itself and every wildcard form of it: "*.b.c" and "*.c" for a name
     * "a.b.c", or "1.2.3.*", "1.2.*" and "1.*" for an IPv4 address "1.2.3.4".
     */
    public static boolean isBlacklisted(final String hostname) {
        if (HASHES.isEmpty() || hostname == null || hostname.isEmpty()) {
            return false;
        }
        String host = hostname.toLowerCase(Locale.ROOT);
        // One trailing dot is dropped, so "a.b.c." matches like "a.b.c".
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        if (HASHES.contains(sha1(host))) {
            return true;
        }
        final String[] parts = host.split("\\.");
        // Only four labels of digits and dots count as an address and get prefix wildcards;
        // everything else gets suffix wildcards.
        final boolean address = parts.length == 4 && host.matches("[0-9.]+");
        // The most specific wildcard is tried first, and a single-label host has no wildcard
        // forms, since count starts at zero.
        for (int count = parts.length - 1; count > 0; count--) {
            final String pattern = address
                ? String.join(".", Arrays.copyOfRange(parts, 0, count)) + ".*"
                : "*." + String.join(".", Arrays.copyOfRange(parts, parts.length - count, parts.length));
            if (HASHES.contains(sha1(pattern))) {
                return true;
            }
        }
        return false;
    }

    private static String sha1(final String value) {
        try {
            // ISO-8859-1 gives one byte per character, and HexFormat.of() prints lower-case hex,
            // matching the lower-cased lines from load.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static Set<String> load() {
        final Set<String> hashes = new HashSet<>();
        try (final InputStream stream = ServerBlacklist.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                return Set.of();
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.US_ASCII));
            // Lines are stripped, blank lines skipped, and lower-cased so upper-case hex in the
            // file still matches.
            reader.lines().map(String::strip).filter(line -> !line.isEmpty()).forEach(line -> hashes.add(line.toLowerCase(Locale.ROOT)));
        } catch (final IOException error) {
            throw new UncheckedIOException(error);
        }
        // Set.copyOf returns an unmodifiable set shared by every caller.
        return Set.copyOf(hashes);
    }
}

/*
 * Loads a PNG by URL on the given executor. It serves the image from the cache directory when a
 * file for that version and URL exists, and otherwise downloads, validates and stores it. Both
 * paths pass the bytes through data, which checks the PNG header and reads the pixel size. Callers
 * get width, height and raw bytes, or a future that fails.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

/**
 * Fetches form images by URL and keeps them on disk, keyed by the hash of the client version and
 * the URL, so a later session reads them without the network. Only PNG files are accepted.
 */
public final class NativeUiImageCache {
    /**
     * The download ceiling is 16 MiB.
     */
    private static final int MAX_BYTES = 16_777_216;
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n'};
    private final Path directory;
    private final String version;
    private final HttpClient http;
    private final ExecutorService executor;

    public NativeUiImageCache(final Path directory, final String version, final HttpClient http, final ExecutorService executor) {
        this.directory = directory;
        this.version = version;
        this.http = http;
        this.executor = executor;
    }

    public CompletableFuture<Data> load(final String url) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The newline keeps version and URL apart before hashing, and a different version
                // gives a different file name, so images are cached per version.
                final Path file = this.directory.resolve(key(this.version + '\n' + url) + ".png");
                // A cached file is validated again, so a damaged one fails the future instead of
                // returning bad data.
                if (Files.isRegularFile(file)) return data(Files.readAllBytes(file));
                final HttpResponse<InputStream> response = this.http.send(
                    HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream()
                );
                final byte[] bytes;
                try (InputStream body = response.body()) {
                    // Checking the status inside try-with-resources still closes the body when the
                    // request failed.
                    if (response.statusCode() != 200) throw new IOException("Menu image request failed: " + response.statusCode());
                    // One byte past the limit shows that the image is too large.
                    bytes = body.readNBytes(MAX_BYTES + 1);
                }
                if (bytes.length > MAX_BYTES) throw new IOException("Menu image exceeds byte limits");
                // Validating before the write keeps non-PNG responses out of the cache.
                final Data data = data(bytes);
                // Written to a temporary file first, so a half-written image is never read back.
                Files.createDirectories(this.directory);
                final Path temporary = Files.createTempFile(this.directory, "download", ".tmp");
                Files.write(temporary, bytes);
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return data;
            } catch (final IOException error) {
                // Checked exceptions are wrapped, so the returned future completes exceptionally
                // with the cause inside.
                throw new CompletionException(error);
            } catch (final InterruptedException interrupted) {
                // The interrupt flag is set again on the executor thread before the future fails.
                Thread.currentThread().interrupt();
                throw new CompletionException(interrupted);
            }
        }, this.executor);
    }

    /**
     * Reads the size from the PNG header, so the pixel budget is checked before decoding.
     */
    static Data data(final byte[] bytes) throws IOException {
        if (bytes.length < 24 || !Arrays.equals(bytes, 0, 8, PNG_SIGNATURE, 0, 8)) throw new IOException("Menu image is not a PNG");
        // In the PNG format, width and height are the big-endian ints at offsets 16 and 20 inside
        // the IHDR chunk, which is why 24 bytes are the minimum.
        final int width = readInt(bytes, 16);
        final int height = readInt(bytes, 20);
        // Values of 2^31 or more read as negative and are rejected here along with zero.
        if (width <= 0 || height <= 0) throw new IOException("Menu image has no pixels");
        return new Data(width, height, bytes);
    }

    private static int readInt(final byte[] bytes, final int offset) {
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8 | bytes[offset + 3] & 0xFF;
    }

    private static String key(final String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public record Data(int width, int height, byte[] bytes) {
    }
}

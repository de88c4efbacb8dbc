/*
 * Packs the Bedrock source archives of a resource pack stack into a Java pack and later reads them
 * back with checks. `export` zips each pack's source, stores each archive under its SHA-256 hex
 * name, and writes an index of hash, size, server flag and subpack into pack.mcmeta. `prepare`
 * takes that index object back, checks every field and limit, loads each archive through a
 * `PayloadOpener`, and compares its size and digest against the index. The resulting `Sources`
 * holds the packed layers and a cache key from `sourcesKey`, and `decode` passes the layers on to
 * `NativeActorLibrary.decodePacks`.
 */
package net.draberia.viabedrock.api.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.content.ZipContent;

/**
 * Stores accepted Bedrock actor-library inputs inside the Java resource pack.
 */
public final class BedrockResourcePackPayloads {

    public static final String METADATA_SECTION = "viabedrock_sources";
    public static final String RESOURCE_DIRECTORY = "bedrock/";
    public static final String PAYLOAD_DIRECTORY = "assets/viabedrock/" + RESOURCE_DIRECTORY;
    public static final int MAX_METADATA_BYTES = 16 * 1024 * 1024;

    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    public static Content export(final String baseGameVersion, final Collection<ResourcePack> bottomToTop,
        final Predicate<ResourcePack> server
    ) throws IOException {
        final List<ResourcePack> packs = List.copyOf(bottomToTop);
        // The selection result is discarded, so this pass only serves to apply the path,
        // file-count and size limits to every pack before any payload is written.
        NativeResourceArchive.select(
            packs.stream().map(pack -> NativeActorLibrary.source(pack.content())).toList(),
            ignored -> true, List.of(), List.of("")
        );
        final Content output = new InMemoryContent();
        final JsonObject metadata = new JsonObject();
        metadata.addProperty("format", 1);
        metadata.addProperty("bedrock_protocol", 2225);
        metadata.addProperty("base_game_version", baseGameVersion);
        final JsonArray entries = new JsonArray();
        // One digest is reused for every pack, which works because MessageDigest.digest resets it
        // after each call.
        final MessageDigest digest = digest();
        long encoded = 0;
        for (ResourcePack pack : packs) {
            final Content source = NativeActorLibrary.source(pack.content());
            // Prefers the pack's original ZIP bytes and re-zips the content when the source is not
            // a ZipContent.
            byte[] bytes = source instanceof ZipContent zip ? zip.sourceZip() : source.toZip();
            try {
                NativeResourceArchive.validateSourceDirectory(bytes);
            } catch (final IOException nonstandard) {
                // If the original ZIP fails the directory checks, the content is re-zipped and
                // checked once more, and a second failure propagates.
                bytes = source.toZip();
                NativeResourceArchive.validateSourceDirectory(bytes);
            }
            // The running total counts every stored archive, so the limit covers the whole stack
            // and not just each pack on its own.
            encoded += bytes.length;
            if (encoded > NativeResourceArchive.MAX_TOTAL_BYTES) {
                throw new IOException("Bedrock payloads exceed limits");
            }
            final String sha256 = HexFormat.of().formatHex(digest.digest(bytes));
            // Naming the entry by its content hash means two identical packs write to the same
            // path, while each of them still gets its own index entry.
            output.putStored(PAYLOAD_DIRECTORY + sha256 + ".mcpack", bytes);

            final JsonObject entry = new JsonObject();
            entry.addProperty("sha256", sha256);
            entry.addProperty("bytes", bytes.length);
            entry.addProperty("server", server.test(pack));
            entry.addProperty("subpack", NativeActorLibrary.selection(pack.content()));
            entries.add(entry);
        }
        metadata.add("packs", entries);
        final JsonObject root = new JsonObject();
        root.add(METADATA_SECTION, metadata);
        // Checks the serialized size of the whole mcmeta root, including the section wrapper,
        // against the 16 MiB cap.
        if (root.toString().getBytes(StandardCharsets.UTF_8).length > MAX_METADATA_BYTES) {
            throw new IOException("Bedrock payload metadata exceeds limits");
        }
        output.putJson("pack.mcmeta", root);
        return output;
    }

    /**
     * Any RuntimeException from the JSON accessors, such as a non-object entry or a non-integral
     * number, is caught below and rethrown as an IOException, so callers only see IOExceptions.
     */
    public static Sources prepare(final JsonObject metadata, final PayloadOpener opener) throws IOException {
        try {
            // The format and protocol must equal the values that `export` writes, so a mismatch in
            // either one is rejected.
            if (integer(metadata, "format") != 1 || integer(metadata, "bedrock_protocol") != 2225) {
                throw new IOException("Unsupported Bedrock payload index");
            }
            final String baseGameVersion = string(metadata, "base_game_version");
            if (baseGameVersion.isBlank() || baseGameVersion.length() > 64) {
                throw new IOException("Invalid Bedrock payload base version");
            }
            final JsonArray entries = metadata.getAsJsonArray("packs");
            if (entries == null || entries.size() > 4096) {
                throw new IOException("Invalid Bedrock payload count");
            }
            final List<NativeActorLibrary.PackedLayer> packs = new ArrayList<>(entries.size());
            final MessageDigest digest = digest();
            long encoded = 0;
            for (JsonElement element : entries) {
                final JsonObject entry = element.getAsJsonObject();
                final String sha256 = string(entry, "sha256");
                final String subpack = string(entry, "subpack");
                // Requires exactly 64 lowercase hex characters, which is the form HexFormat.of()
                // produces in `export`.
                if (!SHA256.matcher(sha256).matches()) {
                    throw new IOException("Invalid Bedrock payload digest");
                }
                if (!subpack.isEmpty()) {
                    NativeResourceArchive.validatePath(subpack, ignored -> true);
                }
                final int size = integer(entry, "bytes");
                encoded += size;
                // 22 bytes is the smallest input that `validateSourceDirectory` can accept,
                // because its end-record search starts 22 bytes before the end of the data.
                if (size < 22 || encoded > NativeResourceArchive.MAX_TOTAL_BYTES) {
                    throw new IOException("Bedrock payloads exceed limits");
                }
                final JsonElement server = entry.get("server");
                // The server flag must be a JSON boolean, so a string "true" or a number is
                // rejected.
                if (server == null || !server.isJsonPrimitive() || !server.getAsJsonPrimitive().isBoolean()) {
                    throw new IOException("Invalid Bedrock payload provenance");
                }
                final byte[] payload;
                try (InputStream stream = opener.open(sha256)) {
                    // A null stream from the opener counts as a missing payload and is rejected.
                    if (stream == null) {
                        throw new IOException("Missing Bedrock payload");
                    }
                    // Read one byte past the declared size to detect longer payloads.
                    payload = stream.readNBytes(size + 1);
                }
                // A payload counts as valid only if its length equals the declared size and its
                // hash equals the name it was opened by.
                if (payload.length != size || !sha256.equals(HexFormat.of().formatHex(digest.digest(payload)))) {
                    throw new IOException("Bedrock payload digest or size mismatch");
                }
                packs.add(new NativeActorLibrary.PackedLayer(server.getAsBoolean(), subpack, payload));
            }
            // The cache key is derived from the metadata object exactly as it was passed in.
            return new Sources(baseGameVersion, List.copyOf(packs), sourcesKey(metadata), encoded);
        } catch (final RuntimeException exception) {
            throw new IOException("Invalid Bedrock payload index", exception);
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the object's compact JSON text, so two objects that
     * print the same text give the same key.
     */
    public static String sourcesKey(final JsonObject metadata) {
        return HexFormat.of().formatHex(digest()
            .digest(metadata.toString().getBytes(StandardCharsets.UTF_8)));
    }

    public static List<NativeActorLibrary.Layer> decode(final Sources sources) throws IOException {
        return NativeActorLibrary.decodePacks(sources.layers);
    }

    private static String string(final JsonObject object, final String name) throws IOException {
        final JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IOException("Invalid Bedrock payload field: " + name);
        }
        return element.getAsString();
    }

    private static int integer(final JsonObject object, final String name) throws IOException {
        final JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IOException("Invalid Bedrock payload field: " + name);
        }
        // intValueExact throws ArithmeticException for fractions or values outside int range, and
        // `prepare` turns that exception into an IOException.
        return element.getAsBigDecimal().intValueExact();
    }

    /**
     * The catch only turns the checked exception into an unchecked one, since SHA-256 is an
     * algorithm every Java platform must provide.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private BedrockResourcePackPayloads() {
    }

    @FunctionalInterface
    public interface PayloadOpener {
        InputStream open(String sha256) throws IOException;
    }

    /**
     * Holds the checked output of `prepare`, and its constructor is private, so instances come
     * only from `prepare`.
     */
    public static final class Sources {

        private final String baseGameVersion;
        private final List<NativeActorLibrary.PackedLayer> layers;
        private final String cacheKey;
        /**
         * Holds the sum of the declared payload sizes, which `prepare` has already checked against
         * the total limit.
         */
        private final long encodedBytes;

        private Sources(final String baseGameVersion, final List<NativeActorLibrary.PackedLayer> layers,
            final String cacheKey, final long encodedBytes
        ) {
            this.baseGameVersion = baseGameVersion;
            this.layers = layers;
            this.cacheKey = cacheKey;
            this.encodedBytes = encodedBytes;
        }

        public String baseGameVersion() {
            return this.baseGameVersion;
        }

        public String cacheKey() {
            return this.cacheKey;
        }

        public long encodedBytes() {
            return this.encodedBytes;
        }

    }

}

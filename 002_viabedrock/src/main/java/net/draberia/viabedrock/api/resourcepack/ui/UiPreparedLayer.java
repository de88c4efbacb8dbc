/*
 * Builds the prepared form of a UI pack (compact JSON object documents plus normalized textures)
 * and caches it under a SHA-256 fingerprint of the raw input. `load` chooses one of three modes
 * from the config: no caching, memory only, or memory backed by files under the server packs
 * folder. `Store.get` looks in memory first, then on disk, and only then runs the producer.
 * Freshly produced results are written to disk, and both tiers evict least-recently-used entries
 * when they exceed a byte budget or an entry count. Disk entries carry a SHA-256 trailer and are
 * rejected on any mismatch, so a damaged file is treated as a cache miss.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.platform.ViaBedrockConfig;
import net.draberia.viabedrock.platform.ViaBedrockPlatform;

final class UiPreparedLayer {
    static final int MAX_NORMALIZED_DOCUMENT_BYTES = 6 * 1024 * 1024;

    private static final int FORMAT = 2;
    private static final int MAX_DOCUMENT_BYTES = 1024 * 1024;
    private static final int MAX_ENTRY_BYTES = 128 * 1024 * 1024;
    private static final Store SHARED = new Store(64L * 1024 * 1024, 512L * 1024 * 1024, 128);

    static Prepared load(Map<String, byte[]> files, Map<String, byte[]> textures) {
        final ViaBedrockConfig config = ViaBedrock.getConfig();
        // A missing config is not treated as DISABLED; it falls through to the memory-only cache.
        if (config != null && config.getPackCacheMode() == ViaBedrockConfig.PackCacheMode.DISABLED) {
            return prepare(files, textures);
        }
        final ViaBedrockPlatform platform = ViaBedrock.getPlatform();
        // A null root keeps caching in memory only, for example in MEMORY mode or when the
        // platform has no server packs folder.
        final Path diskRoot = config != null
                && config.getPackCacheMode() == ViaBedrockConfig.PackCacheMode.DISK
                && platform != null
                && platform.getServerPacksFolder() != null
                ? platform.getServerPacksFolder().toPath().resolve("prepared_ui")
                : null;
        return SHARED.get(fingerprint(files, textures), diskRoot, () -> prepare(files, textures));
    }

    static Map<String, byte[]> documents(Map<String, byte[]> files) {
        final Map<String, byte[]> documents = new LinkedHashMap<>();
        files.forEach((path, bytes) -> {
            // Files that are unsafe, not `.json`, or larger than 1 MiB are dropped without being
            // parsed.
            if (!JsonUiProgram.safePath(path) || !path.endsWith(".json") || bytes.length > MAX_DOCUMENT_BYTES) {
                return;
            }
            try {
                final JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
                // Top-level arrays and primitives parse without error but are not kept.
                if (parsed.isJsonObject()) {
                    JsonUiProgram.withoutOmittedArrayValues(parsed);
                    // Re-serializing with `toString` stores compact JSON, so the cached bytes may
                    // differ from the pack's original formatting.
                    documents.put(path, parsed.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (RuntimeException malformed) {
                // Malformed UI files are unavailable to layout, while unrelated well-formed files still publish.
            }
        });
        return documents;
    }

    static Prepared prepare(Map<String, byte[]> files, Map<String, byte[]> textures) {
        final Map<String, byte[]> normalized = new LinkedHashMap<>();
        // `UiTextures.load` fills the fresh `normalized` map, which keeps the caller's texture map
        // separate from the prepared output.
        UiTextures.load(textures, normalized);
        return new Prepared(documents(files), normalized);
    }

    /**
     * The result is 64 lowercase hex characters, which is the file-name shape that disk eviction
     * looks for.
     */
    static String fingerprint(Map<String, byte[]> files, Map<String, byte[]> textures) {
        final MessageDigest digest = digest();
        try (final DataOutputStream out = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
            // Including FORMAT means any change to FORMAT changes every key, so entries in an
            // older layout are never matched.
            out.writeInt(FORMAT);
            // Each layer is prefixed with its size, so an entry cannot shift from `files` to
            // `textures` and produce the same hash.
            for (final Map<String, byte[]> layer : List.of(files, textures)) {
                out.writeInt(layer.size());
                // Sorting by path makes the hash independent of map iteration order. The length
                // prefixes that follow keep path "ab" with value "c" distinct from path "a" with
                // value "bc".
                for (final Map.Entry<String, byte[]> entry : layer.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
                    final byte[] path = entry.getKey().getBytes(StandardCharsets.UTF_8);
                    out.writeInt(path.length);
                    out.write(path);
                    out.writeInt(entry.getValue().length);
                    out.write(entry.getValue());
                }
            }
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private UiPreparedLayer() {
    }

    record Prepared(Map<String, byte[]> documents, Map<String, byte[]> textures) {
        Prepared {
            // The maps are copied into unmodifiable maps that keep insertion order, but the byte
            // arrays inside are still shared with the caller.
            documents = Collections.unmodifiableMap(new LinkedHashMap<>(documents));
            textures = Collections.unmodifiableMap(new LinkedHashMap<>(textures));
        }

        /**
         * Cloning every array makes sure the cached value shares no mutable bytes with the
         * producer's maps.
         */
        Prepared copy() {
            final Map<String, byte[]> documents = new LinkedHashMap<>();
            this.documents.forEach((path, value) -> documents.put(path, value.clone()));
            final Map<String, byte[]> textures = new LinkedHashMap<>();
            this.textures.forEach((path, bytes) -> textures.put(path, bytes.clone()));
            return new Prepared(documents, textures);
        }

        /**
         * Estimates retained memory as 256 plus, for each entry, 128 + 2 × key characters + value
         * bytes. For example, one document "a.json" with 100 bytes weighs 256 + 128 + 12 + 100 =
         * 496.
         */
        long weight() {
            long result = 256L;
            for (final Map.Entry<String, byte[]> entry : documents.entrySet()) {
                result += 128L + 2L * entry.getKey().length() + entry.getValue().length;
            }
            for (final Map.Entry<String, byte[]> entry : textures.entrySet()) {
                result += 128L + 2L * entry.getKey().length() + entry.getValue().length;
            }
            return result;
        }
    }

    static final class Store {
        private final long memoryBudget;
        private final long diskBudget;
        private final int maxEntries;
        /**
         * The `true` argument makes this map access-ordered, so iteration starts at the least
         * recently read entry; that entry is the eviction victim.
         */
        private final Map<String, Prepared> memory = new LinkedHashMap<>(16, 0.75F, true);
        /**
         * Holds each cached key's weight in a separate insertion-ordered map and is kept in step
         * with `memory` under the same lock.
         */
        private final Map<String, Long> weights = new LinkedHashMap<>();
        /**
         * Sum of the weights in `weights`; it must match the current contents of `memory`.
         */
        private long retained;

        Store(long memoryBudget, long diskBudget, int maxEntries) {
            this.memoryBudget = memoryBudget;
            this.diskBudget = diskBudget;
            this.maxEntries = maxEntries;
        }

        /**
         * The producer runs outside the lock, so two threads that miss on the same key can both
         * produce a value. The later `put` replaces the earlier one, and `previous` corrects
         * `retained` for it.
         */
        Prepared get(String key, Path diskRoot, Supplier<Prepared> producer) {
            synchronized (memory) {
                final Prepared found = memory.get(key);
                if (found != null) return found;
            }
            Prepared value = diskRoot == null ? null : read(diskRoot.resolve(key + ".bin"), key);
            if (value == null) {
                // The copy is taken before the value is written to disk or cached, so later
                // changes to the producer's arrays do not affect the stored value.
                value = producer.get().copy();
                if (diskRoot != null) write(diskRoot, key, value);
            }
            final long weight = value.weight();
            // A value heavier than the whole memory budget is returned without being cached,
            // because caching it would evict everything else and still exceed the budget.
            if (weight > memoryBudget) return value;
            synchronized (memory) {
                final Long previous = weights.put(key, weight);
                memory.put(key, value);
                retained += weight - (previous == null ? 0L : previous);
                final Iterator<Map.Entry<String, Prepared>> eldest = memory.entrySet().iterator();
                // The entry just inserted is the most recently accessed, so it is evicted last.
                // Its weight is at most the budget, so the loop stops before removing it.
                while (retained > memoryBudget || memory.size() > maxEntries) {
                    retained -= weights.remove(eldest.next().getKey());
                    eldest.remove();
                }
                return value;
            }
        }

        private Prepared read(Path path, String key) {
            try {
                // Checking the size first avoids reading huge files. Reading one byte past the
                // limit then catches a file that grew after the size check.
                if (!Files.isRegularFile(path) || Files.size(path) > MAX_ENTRY_BYTES) return null;
                final byte[] bytes;
                try (final InputStream raw = Files.newInputStream(path)) {
                    bytes = raw.readNBytes(MAX_ENTRY_BYTES + 1);
                }
                // 36 bytes is the minimum: a 4-byte FORMAT plus the 32-byte SHA-256 trailer over
                // the body.
                if (bytes.length < 36 || bytes.length > MAX_ENTRY_BYTES) return null;
                final MessageDigest digest = digest();
                digest.update(bytes, 0, bytes.length - 32);
                if (!Arrays.equals(digest.digest(), Arrays.copyOfRange(bytes, bytes.length - 32, bytes.length))) {
                    return null;
                }
                try (final DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes, 0, bytes.length - 32))) {
                    // A stored key that differs from the requested one (for example, a renamed
                    // file) is treated as a miss.
                    if (input.readInt() != FORMAT || !input.readUTF().equals(key)) return null;
                    final Map<String, byte[]> documents = new LinkedHashMap<>();
                    final Map<String, byte[]> textures = new LinkedHashMap<>();
                    for (int group = 0; group < 2; group++) {
                        final int count = input.readInt();
                        // The count bound and the length checks below stop a file that decodes
                        // badly from allocating large maps or arrays.
                        if (count < 0 || count > 16_384) return null;
                        for (int index = 0; index < count; index++) {
                            final String name = input.readUTF();
                            final int length = input.readInt();
                            final int bound = group == 0 ? MAX_NORMALIZED_DOCUMENT_BYTES : 16777216;
                            // The `available` check rejects lengths larger than the bytes that
                            // remain, so a short read cannot pass silently.
                            if (!JsonUiProgram.safePath(name) || length < 0 || length > bound || length > input.available()) {
                                return null;
                            }
                            final byte[] value = input.readNBytes(length);
                            if (group == 0) {
                                // This call only validates: a document that is not a JSON object
                                // throws, and the catch below turns that into a miss.
                                JsonParser.parseString(new String(value, StandardCharsets.UTF_8)).getAsJsonObject();
                                documents.put(name, value);
                            } else {
                                textures.put(name, value);
                            }
                        }
                    }
                    // Trailing bytes after both groups mean the layout does not match, so the file
                    // is rejected.
                    if (input.available() != 0) return null;
                    try {
                        // Updating the modification time marks the entry as recently used, which
                        // protects it from the eviction in `write`. A failure to update is
                        // ignored.
                        Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()));
                    } catch (IOException ignored) {
                    }
                    return new Prepared(documents, textures);
                }
            } catch (IOException | RuntimeException malformed) {
                return null;
            }
        }

        /**
         * This method synchronizes on the Store, not on `memory`, so disk writes and cleanup run
         * one at a time without blocking lookups in memory.
         */
        private synchronized void write(Path root, String key, Prepared value) {
            Path temporary = null;
            try {
                if (value.weight() > MAX_ENTRY_BYTES || diskBudget <= 0L) return;
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (final DataOutputStream output = new DataOutputStream(bytes)) {
                    output.writeInt(FORMAT);
                    output.writeUTF(key);
                    for (final Map<String, byte[]> group : List.of(value.documents, value.textures)) {
                        output.writeInt(group.size());
                        for (final Map.Entry<String, byte[]> entry : group.entrySet()) {
                            output.writeUTF(entry.getKey());
                            output.writeInt(entry.getValue().length);
                            output.write(entry.getValue());
                        }
                    }
                }
                final byte[] body = bytes.toByteArray();
                // The 32 counts the digest trailer; a single entry larger than the whole disk
                // budget is never written.
                if (body.length + 32 > MAX_ENTRY_BYTES || body.length + 32 > diskBudget) return;
                Files.createDirectories(root);
                // A random temporary name keeps concurrent writers from overwriting each other's
                // partial files.
                temporary = root.resolve(key + "." + UUID.randomUUID() + ".tmp");
                try (final OutputStream output = Files.newOutputStream(temporary)) {
                    output.write(body);
                    output.write(digest().digest(body));
                }
                final Path target = root.resolve(key + ".bin");
                try {
                    // Moving the finished file into place means readers see either the old
                    // complete file or the new one. When an atomic move is not supported, a plain
                    // replace is used instead.
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException unavailable) {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                }
                try (final Stream<Path> files = Files.list(root)) {
                    final List<DiskEntry> entries = files
                            .filter(path -> path.getFileName().toString().matches("[0-9a-f]{64}\\.bin"))
                            .map(path -> {
                                try {
                                    return new DiskEntry(path, Files.size(path), Files.getLastModifiedTime(path).toMillis());
                                } catch (IOException ignored) {
                                    // A file whose size or time cannot be read counts as 0 bytes
                                    // and sorts as the oldest entry.
                                    return new DiskEntry(path, 0L, 0L);
                                }
                            })
                            .sorted(Comparator.comparingLong(DiskEntry::modified).thenComparing(entry -> entry.path.equals(target)))
                            .toList();
                    long retained = entries.stream().mapToLong(DiskEntry::bytes).sum();
                    int count = entries.size();
                    for (final DiskEntry entry : entries) {
                        // Deletion stops as soon as both the byte limit and the count limit are
                        // met.
                        if (retained <= diskBudget && count <= maxEntries) break;
                        Files.deleteIfExists(entry.path);
                        retained -= entry.bytes;
                        count--;
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // Persistence is an optimization; preparation continues from the in-memory tier.
            } finally {
                // After a successful move the temporary path no longer exists, so this deletes
                // something only when writing or moving failed.
                if (temporary != null) {
                    try {
                        Files.deleteIfExists(temporary);
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        private record DiskEntry(Path path, long bytes, long modified) {
        }
    }
}

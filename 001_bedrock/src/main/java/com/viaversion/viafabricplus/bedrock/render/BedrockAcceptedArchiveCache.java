/*
 * Keeps decoded native archives so that repeated lookups of the same pack sources skip decoding.
 * Entries sit in an access-ordered map, and each insertion evicts the least recently used entries
 * until both the weight budget and the entry limit hold. Archives are copied when stored and when
 * served, so cached byte arrays never reach a caller. Every public path goes through the
 * synchronized `decode`, which guards the map and the `retained` total.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;

/// Caches decoded native archives in least-recently-used order, bounded by a
/// weight budget and an entry limit. Callers always receive their own copy of
/// the file contents.
final class BedrockAcceptedArchiveCache {
    /**
     * Turns prepared pack sources into decoded layers; the cache calls it only on a miss or when
     * the sources are too large to cache.
     */
    @FunctionalInterface
    interface Decoder {
        List<NativeActorLibrary.Layer> decode(BedrockResourcePackPayloads.Sources sources) throws IOException;
    }

    private final Decoder decoder;
    private final long budget;
    private final int maxEntries;
    private final int maxEncodedBytes;
    /**
     * Access order (`true`) makes `get` move a hit to the end, so iteration starts at the least
     * recently used entry.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>(4, 0.75F, true);
    /**
     * Sum of the weights of all entries currently in the map; it is kept in step with every put
     * and eviction.
     */
    private long retained;

    BedrockAcceptedArchiveCache(final Decoder decoder, final long budget, final int maxEntries, final int maxEncodedBytes) {
        this.decoder = decoder;
        this.budget = budget;
        this.maxEntries = maxEntries;
        this.maxEncodedBytes = maxEncodedBytes;
    }

    /**
     * The base version is parsed first, so a malformed version fails as an `IOException` before
     * any decoding. Sources whose encoded size exceeds `maxEncodedBytes` bypass the cache.
     */
    synchronized NativeActorLibrary.Archive decode(final BedrockResourcePackPayloads.Sources sources) throws IOException {
        final BaseGameVersion version;
        try {
            version = BaseGameVersion.parse(sources.baseGameVersion());
        } catch (final IllegalArgumentException invalid) {
            throw new IOException("Invalid Bedrock source base version", invalid);
        }
        return load(
            "packs:" + sources.cacheKey(),
            () -> new NativeActorLibrary.Archive(version, this.decoder.decode(sources)),
            sources.encodedBytes() <= this.maxEncodedBytes
        );
    }

    private NativeActorLibrary.Archive load(
        final String key,
        final Loader loader,
        final boolean cacheable
    ) throws IOException {
        if (!cacheable) return loader.load();
        final Entry cached = this.entries.get(key);
        // A hit returns a fresh copy, so a caller that changes the result cannot alter the cached
        // archive.
        if (cached != null) return copy(cached.archive());
        final NativeActorLibrary.Archive archive = loader.load();
        final long weight = weight(archive);
        // An archive heavier than the whole budget is returned without being cached, because
        // storing it would force out everything else.
        if (weight > this.budget) return archive;
        // The cache keeps a copy and hands back the freshly decoded original, so the caller and
        // the cache never share arrays.
        this.entries.put(key, new Entry(copy(archive), weight));
        this.retained += weight;
        // The new entry is last in iteration order, so the eldest entries are removed first. For
        // example, with a limit of 4, a fifth insertion evicts the least recently used entry.
        final Iterator<Entry> eldest = this.entries.values().iterator();
        while (this.retained > this.budget || this.entries.size() > this.maxEntries) {
            this.retained -= eldest.next().weight();
            eldest.remove();
        }
        return archive;
    }

    /**
     * Shared byte arrays are tracked by identity, so an array reachable from several maps or
     * layers is cloned once and stays shared in the copy.
     */
    private static NativeActorLibrary.Archive copy(final NativeActorLibrary.Archive archive) {
        final List<NativeActorLibrary.Layer> layers = new ArrayList<>(archive.layers().size());
        final Map<byte[], byte[]> copies = new IdentityHashMap<>();
        for (final NativeActorLibrary.Layer layer : archive.layers()) {
            final Map<String, byte[]> files = copyFiles(layer.resources(), copies);
            // When a layer's source map is the same object as its resource map, the copy reuses
            // one copied map for both.
            final Map<String, byte[]> source = layer.sourceResources() == layer.resources()
                ? files
                : copyFiles(layer.sourceResources(), copies);
            layers.add(new NativeActorLibrary.Layer(layer.server(), files, source, layer.selectedSubpack()));
        }
        return new NativeActorLibrary.Archive(archive.version(), layers);
    }

    private static Map<String, byte[]> copyFiles(
        final Map<String, byte[]> files,
        final Map<byte[], byte[]> copies
    ) {
        final Map<String, byte[]> result = new LinkedHashMap<>();
        files.forEach((path, bytes) -> result.put(path, copies.computeIfAbsent(bytes, original -> original.clone())));
        return result;
    }

    /**
     * Estimates the memory held by an archive. It counts 256 bytes for the archive, 128 bytes plus
     * two per character for each layer's subpack name, and 128 bytes plus two per path character
     * for each file. Each distinct byte array's length is counted only once. For example, one
     * layer with an empty subpack and one 1000-byte file named `a.json` weighs 256 + 128 + 128 +
     * 12 + 1000 = 1524.
     */
    private static long weight(final NativeActorLibrary.Archive archive) {
        long weight = 256L;
        final Map<byte[], Boolean> counted = new IdentityHashMap<>();
        for (final NativeActorLibrary.Layer layer : archive.layers()) {
            weight += 128L + layer.selectedSubpack().length() * 2L;
            // A source map that is the same object as the resource map is walked only once, so its
            // path overhead is not counted twice.
            final List<Map<String, byte[]>> views = layer.resources() == layer.sourceResources()
                ? List.of(layer.resources())
                : List.of(layer.resources(), layer.sourceResources());
            for (final Map<String, byte[]> files : views) {
                for (final Map.Entry<String, byte[]> file : files.entrySet()) {
                    weight += 128L + file.getKey().length() * 2L;
                    if (counted.put(file.getValue(), Boolean.TRUE) == null) {
                        weight += file.getValue().length;
                    }
                }
            }
        }
        return weight;
    }

    private record Entry(NativeActorLibrary.Archive archive, long weight) {
    }

    @FunctionalInterface
    private interface Loader {
        NativeActorLibrary.Archive load() throws IOException;
    }
}

/*
 * Caches compiled custom block visuals under a SHA-256 fingerprint of the inputs that feed
 * compilation. load compiles directly when caching is disabled or the fingerprint cannot be made.
 * Otherwise it asks the shared Store, which checks an access-ordered memory map, then an optional
 * disk file, and only then runs the compile supplier. Snapshots are serialized to JSON both to
 * weigh them and to write them to disk, where each file carries a SHA-256 header that read
 * verifies. Memory and disk are each trimmed to byte and entry budgets, least recently used first.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.viaversion.libs.gson.Gson;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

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
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.http.ConvertedResourcePackCache;
import net.draberia.viabedrock.platform.ViaBedrockConfig;
import net.draberia.viabedrock.platform.ViaBedrockPlatform;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.storage.VoxelShapeRegistry;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class CustomBlockVisualCache {

    private static final int FORMAT = 2;
    private static final int MAX_ENTRY_BYTES = 32 * 1024 * 1024;
    private static final Gson GSON = new Gson();
    /**
     * Shared by every load call: 32 MiB of estimated memory, 128 MiB on disk, and at most 8
     * entries in each.
     */
    private static final Store SHARED = new Store(MAX_ENTRY_BYTES, 128L * 1024L * 1024L, 8);

    public static Snapshot load(final ResourcePackStorage storage, final BlockProperties[] properties, final Supplier<Snapshot> compile) {
        final ViaBedrockConfig config = ViaBedrock.getConfig();
        if (config != null && config.getPackCacheMode() == ViaBedrockConfig.PackCacheMode.DISABLED) return compile.get();
        final String key;
        try {
            key = fingerprint(storage, properties, CustomBlockResourceRewriter.availableStates());
        } catch (Exception unavailable) {
            return compile.get();
        }

        final ViaBedrockPlatform platform = ViaBedrock.getPlatform();
        // Files are used only in DISK mode with a server packs folder; other modes keep the cache
        // in memory only.
        final Path directory = config != null && config.getPackCacheMode() == ViaBedrockConfig.PackCacheMode.DISK && platform != null && platform.getServerPacksFolder() != null
            ? platform.getServerPacksFolder().toPath().resolve("compiled_blocks")
            : null;
        return SHARED.get(key, directory, compile);
    }

    /**
     * Streams every input into the digest through a discarding stream. Any change in the format
     * number, pack stack, voxel shapes, carrier list or an encoded block property gives a
     * different key. Each property is length-prefixed so neighbouring encodings cannot merge into
     * the same byte stream.
     */
    static String fingerprint(final ResourcePackStorage storage, final BlockProperties[] properties, final List<Integer> carriers) throws Exception {
        final MessageDigest digest = digest();
        try (DataOutputStream output = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
            output.writeInt(FORMAT);
            output.writeInt(2225);
            output.writeUTF(ConvertedResourcePackCache.fingerprint(storage.getPackStackBottomToTop()));
            writeVoxelShapes(output, storage.getVoxelShapes());
            output.writeInt(carriers.size());
            for (int carrier : carriers) output.writeInt(carrier);
            output.writeInt(properties.length);
            for (BlockProperties property : properties) {
                final ByteBuf buffer = Unpooled.buffer();
                try {
                    BedrockTypes.BLOCK_PROPERTIES.write(buffer, property);
                    output.writeInt(buffer.readableBytes());
                    output.write(ByteBufUtil.getBytes(buffer));
                } finally {
                    // Released even when encoding throws.
                    buffer.release();
                }
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void writeVoxelShapes(final DataOutputStream output, final VoxelShapeRegistry.Snapshot snapshot) throws IOException {
        output.writeInt(snapshot.shapes().size());
        for (VoxelShapeRegistry.Shape shape : snapshot.shapes()) {
            output.writeInt(shape.xSize());
            output.writeInt(shape.ySize());
            output.writeInt(shape.zSize());
            final byte[] cells = shape.cells();
            output.writeInt(cells.length);
            output.write(cells);
            for (List<Float> coordinates : List.of(shape.xCoordinates(), shape.yCoordinates(), shape.zCoordinates())) {
                output.writeInt(coordinates.size());
                for (float coordinate : coordinates) output.writeFloat(coordinate);
            }
        }
        output.writeInt(snapshot.names().size());
        // Names are written in key order so the hash does not depend on the map's iteration order.
        for (Map.Entry<String, Integer> entry : snapshot.names().entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
            output.writeUTF(entry.getKey());
            output.writeInt(entry.getValue());
        }
        output.writeInt(snapshot.customShapeCount());
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private CustomBlockVisualCache() {}

    public record Snapshot(Map<Integer, CustomBlockVisual> visuals, Map<String, Integer> mappings) {
        /**
         * Both maps are copied immutably. Each visual must sit under its own javaState, and every
         * mapping must point at a carrier that has a visual; otherwise construction throws.
         */
        public Snapshot {
            visuals = Map.copyOf(visuals);
            mappings = Map.copyOf(mappings);
            for (Map.Entry<Integer, CustomBlockVisual> entry : visuals.entrySet()) {
                if (entry.getKey() != entry.getValue().javaState()) throw new IllegalArgumentException("Mismatched compiled block carrier");
            }
            if (!visuals.keySet().containsAll(mappings.values())) throw new IllegalArgumentException("Missing compiled block carrier");
        }
    }

    static final class Store {
        private final long memoryBudget, diskBudget;
        private final int maxEntries;
        /**
         * Access order: iteration starts at the least recently read or written key, which get
         * evicts first.
         */
        private final Map<String, Entry> memory = new LinkedHashMap<>(16, 0.75F, true);
        private long retained;

        Store(final long memoryBudget, final long diskBudget, final int maxEntries) {
            this.memoryBudget = memoryBudget;
            this.diskBudget = diskBudget;
            this.maxEntries = maxEntries;
        }

        /**
         * Only the memory lookup and update hold the lock; disk reads and compilation run outside
         * it. Two threads missing on the same key may both compile; the later put replaces the
         * earlier entry, and retained is corrected by the previous weight.
         */
        Snapshot get(final String key, final Path directory, final Supplier<Snapshot> compile) {
            synchronized (this.memory) {
                final Entry found = this.memory.get(key);
                if (found != null) return found.snapshot;
            }
            Entry entry = directory == null ? null : read(directory.resolve(key + ".bin"), key);
            if (entry == null) {
                final Snapshot snapshot = compile.get();
                try {
                    final byte[] bytes = GSON.toJson(new Envelope(2, key, snapshot)).getBytes(StandardCharsets.UTF_8);
                    // Weight estimates retained memory as three times the JSON size. 2 MiB of JSON
                    // weighs 6 MiB, and JSON over about 10.7 MiB exceeds the 32 MiB memory budget,
                    // so it is returned without being kept.
                    entry = new Entry(snapshot, bytes.length * 3L);
                    // 65 is the 64-character hex digest plus the newline that write puts before
                    // the JSON.
                    if (directory != null && bytes.length + 65 <= MAX_ENTRY_BYTES && bytes.length + 65 <= this.diskBudget) write(directory, key, bytes);
                } catch (RuntimeException uncacheable) {
                    return snapshot;
                }
            }
            if (entry.weight <= this.memoryBudget) synchronized (this.memory) {
                final Entry previous = this.memory.put(key, entry);
                this.retained += entry.weight - (previous == null ? 0L : previous.weight);
                final Iterator<Entry> eldest = this.memory.values().iterator();
                // Evicts from the eldest end until both the byte budget and the entry count fit.
                while (this.retained > this.memoryBudget || this.memory.size() > this.maxEntries) {
                    this.retained -= eldest.next().weight;
                    eldest.remove();
                }
            }
            return entry.snapshot;
        }

        /**
         * File layout is 64 lowercase hex characters of the JSON's SHA-256, a newline, then the
         * JSON. Any size, header, digest, format or key mismatch, or any read or parse error,
         * returns null so the caller recompiles.
         */
        private Entry read(final Path path, final String key) {
            try {
                if (!Files.isRegularFile(path) || Files.size(path) > MAX_ENTRY_BYTES) return null;
                final byte[] bytes;
                try (InputStream input = Files.newInputStream(path)) {
                    bytes = input.readNBytes(MAX_ENTRY_BYTES + 1);
                }
                if (bytes.length < 65 || bytes.length > MAX_ENTRY_BYTES || bytes[64] != '\n') return null;
                final MessageDigest digest = digest();
                digest.update(bytes, 65, bytes.length - 65);
                if (!HexFormat.of().formatHex(digest.digest()).equals(new String(bytes, 0, 64, StandardCharsets.US_ASCII))) return null;
                final Envelope envelope = GSON.fromJson(new String(bytes, 65, bytes.length - 65, StandardCharsets.UTF_8), Envelope.class);
                if (envelope == null || envelope.format != FORMAT || !key.equals(envelope.key) || envelope.snapshot == null) return null;
                try {
                    // Touching the modification time makes disk eviction in write treat this file
                    // as recently used.
                    Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()));
                } catch (IOException ignored) {
                }
                return new Entry(envelope.snapshot, bytes.length * 3L);
            } catch (IOException | RuntimeException malformed) {
                return null;
            }
        }

        /**
         * Writes a uniquely named temporary file, then moves it onto the key's .bin file,
         * atomically where the file system supports it. The method is synchronized, so concurrent
         * writes do not trim the directory at once. I/O and runtime failures are swallowed, which
         * leaves that entry off disk.
         */
        private synchronized void write(final Path directory, final String key, final byte[] bytes) {
            Path temporary = null;
            try {
                Files.createDirectories(directory);
                temporary = directory.resolve(key + "." + UUID.randomUUID() + ".tmp");
                try (OutputStream output = Files.newOutputStream(temporary)) {
                    output.write(HexFormat.of().formatHex(digest().digest(bytes)).getBytes(StandardCharsets.US_ASCII));
                    output.write('\n');
                    output.write(bytes);
                }
                final Path target = directory.resolve(key + ".bin");
                try {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException unavailable) {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                }
                try (Stream<Path> paths = Files.list(directory)) {
                    // Only names of exactly 64 hex digits plus .bin are counted, so temporaries
                    // and other files are never deleted here. A file that vanishes during listing
                    // counts as zero bytes with the oldest time.
                    final List<DiskEntry> files = paths.filter(file -> file.getFileName().toString().matches("[0-9a-f]{64}\\.bin"))
                        .map(file -> {
                            try {
                                return new DiskEntry(file, Files.size(file), Files.getLastModifiedTime(file).toMillis());
                            } catch (IOException missing) {
                                return new DiskEntry(file, 0L, 0L);
                            }
                        }).sorted(Comparator.comparingLong(DiskEntry::modified).thenComparing(candidate -> candidate.path.equals(target))).toList();
                    long bytesRetained = files.stream().mapToLong(DiskEntry::bytes).sum();
                    int count = files.size();
                    for (DiskEntry entry : files) {
                        // Deletes the oldest files until the total fits the disk budget and at
                        // most maxEntries remain; for example, nine files with room for eight lose
                        // only the oldest.
                        if (bytesRetained <= this.diskBudget && count <= this.maxEntries) break;
                        Files.deleteIfExists(entry.path);
                        bytesRetained -= entry.bytes;
                        count--;
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            } finally {
                // The temporary is normally gone after the move; this removes it when writing or
                // moving failed.
                if (temporary != null) try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private record Entry(Snapshot snapshot, long weight) {
    }

    private record Envelope(int format, String key, Snapshot snapshot) {
    }

    private record DiskEntry(Path path, long bytes, long modified) {
    }

}

/*
 * Tests the disk side of CustomBlockVisualCache.Store. On a miss, the snapshot from the supplier
 * is written to the key plus .bin in the given directory. A new Store with the same key then reads
 * that file instead of calling the supplier, and an altered file makes get fall back to the
 * supplier.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.CustomBlockOffset;
import net.draberia.viabedrock.api.model.CustomBlockVisual;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CustomBlockVisualCacheTest {

    /**
     * A 64-character hex key. The cache file is named by the key plus .bin.
     */
    private static final String KEY = "ab".repeat(32);
    private static final CustomBlockVisualCache.Snapshot COMPILED = new CustomBlockVisualCache.Snapshot(Map.of(7, new CustomBlockVisual("demo:lamp", 7, "{}",
            Map.of("all", "demo:lamp"), Map.of("all", "opaque"), List.of(new CustomBlockVisual.Box(0, 0, 0, 1, 0.5, 1)), List.of(), false, 15, 0, CustomBlockOffset.NONE)),
            Map.of("demo:lamp", 7));

    @Test
    void compiledBlocksOnDiskServeTheNextSession(@TempDir final Path directory) {
        // Each Store is new, so the second get can only be served from the file on disk. Its
        // supplier throws if it is called.
        assertEquals(COMPILED, new CustomBlockVisualCache.Store(1 << 20, 1 << 20, 8).get(KEY, directory, () -> COMPILED));
        assertTrue(Files.isRegularFile(directory.resolve(KEY + ".bin")));
        assertEquals(COMPILED, new CustomBlockVisualCache.Store(1 << 20, 1 << 20, 8).get(KEY, directory, () -> {
            throw new AssertionError("Compiled again");
        }));
    }

    @Test
    void damagedDiskEntryIsCompiledAgain(@TempDir final Path directory) throws Exception {
        new CustomBlockVisualCache.Store(1 << 20, 1 << 20, 8).get(KEY, directory, () -> COMPILED);
        final Path file = directory.resolve(KEY + ".bin");
        // Changing the light emission from 15 to 14 leaves the file parseable, yet get still
        // returns the supplier's fresh snapshot rather than the edited one.
        Files.writeString(file, Files.readString(file).replace("\"lightEmission\":15", "\"lightEmission\":14")); // Still valid JSON
        final CustomBlockVisualCache.Snapshot fresh = new CustomBlockVisualCache.Snapshot(Map.of(), Map.of());
        assertEquals(fresh, new CustomBlockVisualCache.Store(1 << 20, 1 << 20, 8).get(KEY, directory, () -> fresh));
    }

}

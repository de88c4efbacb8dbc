// Stand-in for the game's net.minecraft.world.level.chunk.ChunkSource: which chunks are loaded.
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkSource {

    private final Set<Long> loaded = new HashSet<>();

    public void load(final int chunkX, final int chunkZ) {
        this.loaded.add(key(chunkX, chunkZ));
    }

    public boolean hasChunk(final int chunkX, final int chunkZ) {
        return this.loaded.contains(key(chunkX, chunkZ));
    }

    /** The loaded chunk's position, or null; the stand-in never loads on demand. */
    public ChunkPos getChunk(final int chunkX, final int chunkZ, final ChunkStatus status, final boolean load) {
        // The status is ignored; the game returns only chunks at the requested status.
        return this.hasChunk(chunkX, chunkZ) ? new ChunkPos(chunkX, chunkZ) : null;
    }

    private static long key(final int chunkX, final int chunkZ) {
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }

    public record ChunkPos(int x, int z) {
    }
}

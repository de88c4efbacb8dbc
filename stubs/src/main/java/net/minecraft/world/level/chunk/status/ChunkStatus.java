// Stand-in for the game's net.minecraft.world.level.chunk.status.ChunkStatus.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {

    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {
    }
}

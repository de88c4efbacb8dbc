package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Bedrock block states of the loaded 16x16x16 sections of the current dimension.
 */
public final class ChunkTracker implements StorableObject {

    private final Map<Long, int[]> sections = new HashMap<>();
    private Dimension dimension;

    public Dimension getDimension() {
        return this.dimension;
    }

    /**
     * A new dimension starts with nothing loaded.
     */
    public void setDimension(final Dimension dimension) {
        this.dimension = dimension;
        this.sections.clear();
    }

    /**
     * states holds 4096 runtime ids indexed (y << 8) | (z << 4) | x.
     */
    public void setSection(final int sectionX, final int sectionY, final int sectionZ, final int[] states) {
        if (states.length != 4096) throw new IllegalArgumentException("A chunk section holds 4096 block states");
        this.sections.put(key(sectionX, sectionY, sectionZ), states.clone());
    }

    public void unloadChunk(final int chunkX, final int chunkZ) {
        this.sections.keySet().removeIf(key -> (int) (key >> 38) == chunkX && (int) (key << 38 >> 38) == chunkZ);
    }

    /**
     * Runtime id 0 stands for a block in an unloaded section.
     */
    public int getBlockState(final BlockPosition position) {
        final int[] states = this.sections.get(key(position.x() >> 4, position.y() >> 4, position.z() >> 4));
        return states == null ? 0 : states[index(position)];
    }

    /**
     * Ignored in an unloaded section.
     */
    public void setBlockState(final BlockPosition position, final int state) {
        final int[] states = this.sections.get(key(position.x() >> 4, position.y() >> 4, position.z() >> 4));
        if (states != null) states[index(position)] = state;
    }

    public boolean isInUnloadedChunkSection(final Position3f position) {
        return !this.sections.containsKey(key((int) Math.floor(position.x()) >> 4, (int) Math.floor(position.y()) >> 4, (int) Math.floor(position.z()) >> 4));
    }

    private static int index(final BlockPosition position) {
        return (position.y() & 15) << 8 | (position.z() & 15) << 4 | position.x() & 15;
    }

    /**
     * 26 bits each for x and z, 12 for y, as section coordinates.
     */
    private static long key(final int sectionX, final int sectionY, final int sectionZ) {
        return (long) sectionX << 38 | (long) (sectionY & 0xFFF) << 26 | sectionZ & 0x3FFFFFFL;
    }

}

/*
 * Keeps a copy of every loaded Bedrock section of the current dimension as 4096 runtime ids, keyed
 * by packed section coordinates, and answers block lookups and chunk-distance queries from it. The
 * Java side is derived on demand: a section's ids are mapped through the caller's function from
 * runtime id to state into a palette. Fences and stairs are reshaped from their loaded neighbours,
 * including in the edge columns of adjacent chunks and around a single changed block. Switching
 * dimension drops all sections.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.chunks.DataPalette;
import com.viaversion.viaversion.api.minecraft.chunks.DataPaletteImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Bedrock block states of the loaded 16x16x16 sections of the current dimension.
 */
public final class ChunkTracker implements StorableObject {

    /**
     * Maps a packed section key to a private copy of that section's runtime ids; key describes the
     * layout.
     */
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
        // Cloned so later changes to the caller's array do not reach the tracker.
        this.sections.put(key(sectionX, sectionY, sectionZ), states.clone());
    }

    /**
     * The loaded chunks, as x and z, farther than the radius (in chunks) from the centre chunk.
     */
    public List<int[]> chunksOutside(final int centerX, final int centerZ, final int radius) {
        // A column has many sections, so a set removes duplicate columns while keeping the order
        // in which they were first seen.
        final Set<List<Integer>> chunks = new LinkedHashSet<>();
        for (final long key : this.sections.keySet()) {
            // Arithmetic shifts sign-extend: key >> 38 yields x, and key << 38 >> 38 yields z from
            // the low 26 bits.
            final int chunkX = (int) (key >> 38);
            final int chunkZ = (int) (key << 38 >> 38);
            // The squared distance is compared as a long against radius squared, strictly greater;
            // with centre 0, 0 and radius 2, chunk 2, 1 (5 > 4) is outside and chunk 2, 0 (4) is
            // not.
            if ((long) (chunkX - centerX) * (chunkX - centerX) + (long) (chunkZ - centerZ) * (chunkZ - centerZ) > (long) radius * radius) chunks.add(List.of(chunkX, chunkZ));
        }
        return chunks.stream().map(chunk -> new int[]{chunk.get(0), chunk.get(1)}).toList();
    }

    public void unloadChunk(final int chunkX, final int chunkZ) {
        // Removes every section of the column, at any height.
        this.sections.keySet().removeIf(key -> (int) (key >> 38) == chunkX && (int) (key << 38 >> 38) == chunkZ);
    }

    /**
     * Runtime id 0 stands for a block in an unloaded section.
     */
    public int getBlockState(final BlockPosition position) {
        // >> 4 rounds negatives down, so x = -1 lies in section -1 at local x 15.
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
        // Flooring before the shift keeps -0.5 in section -1; a plain int cast would give 0.
        return !this.sections.containsKey(key((int) Math.floor(position.x()) >> 4, (int) Math.floor(position.y()) >> 4, (int) Math.floor(position.z()) >> 4));
    }

    public boolean isLoaded(final BlockPosition position) {
        return this.sections.containsKey(key(position.x() >> 4, position.y() >> 4, position.z() >> 4));
    }

    /**
     * The Java state ids of a loaded section, or null: each block's Java state, with fences and
     * stairs shaped by their neighbours.
     */
    public DataPalette javaSection(final int sectionX, final int sectionY, final int sectionZ, final IntFunction<BlockState> javaState) {
        final int[] states = this.sections.get(key(sectionX, sectionY, sectionZ));
        if (states == null) return null;
        final Map<BlockState, Integer> javaIds = BedrockProtocol.MAPPINGS.getJavaBlockStates();
        final Map<Integer, BlockState> byId = new HashMap<>();
        // byId records one state per Java id, so the connected check below can look up the state
        // behind a palette id.
        final DataPalette palette = javaPalette(states, javaState, byId);
        // Candidates anywhere in the section are resolved again through javaBlockState, which may
        // read neighbours in other loaded sections.
        ConnectedBlockShapes.forEachCandidate(palette, id -> ConnectedBlockShapes.isConnected(byId.get(id)), 0, 16, 0, 16, index -> {
            // Index layout: 0x123 gives y 1, z 2 and x 3 within the section.
            final BlockPosition position = new BlockPosition(sectionX << 4 | index & 15, sectionY << 4 | index >> 8, sectionZ << 4 | index >> 4 & 15);
            // A state without a Java id becomes id 0.
            palette.setIdAt(index, javaIds.getOrDefault(this.javaBlockState(position, javaState), 0));
        });
        return palette;
    }

    /**
     * The fences and stairs of the loaded chunks beside a chunk, in their columns along its
     * edges: their shapes follow its blocks.
     */
    public List<BlockPosition> javaEdgeUpdates(final int chunkX, final int chunkZ, final IntFunction<BlockState> javaState) {
        // Per side: the neighbour's chunk offset, then its x and z bounds facing this chunk.
        final int[][] sides = {{-1, 0, 15, 16, 0, 16}, {1, 0, 0, 1, 0, 16}, {0, -1, 0, 16, 15, 16}, {0, 1, 0, 16, 0, 1}};
        final List<BlockPosition> updates = new ArrayList<>();
        this.sections.forEach((key, states) -> {
            final int sectionX = (int) (key >> 38);
            // Shifting x out and then sign-extending recovers the 12-bit section y.
            final int sectionY = (int) (key << 26 >> 52);
            final int sectionZ = (int) (key << 38 >> 38);
            for (final int[] side : sides) {
                // All sections of a neighbouring column are scanned, at every height.
                if (sectionX != chunkX + side[0] || sectionZ != chunkZ + side[1]) continue;
                final Map<Integer, BlockState> byId = new HashMap<>();
                // Only the section's edge range facing the chunk is searched, and each candidate
                // position is reported rather than reshaped here.
                ConnectedBlockShapes.forEachCandidate(javaPalette(states, javaState, byId), id -> ConnectedBlockShapes.isConnected(byId.get(id)), side[2], side[3], side[4], side[5],
                        index -> updates.add(new BlockPosition(sectionX << 4 | index & 15, sectionY << 4 | index >> 8, sectionZ << 4 | index >> 4 & 15)));
            }
        });
        return updates;
    }

    /**
     * The Java state ids of a section's blocks as they map, each id's state kept in byId.
     */
    private static DataPalette javaPalette(final int[] states, final IntFunction<BlockState> javaState, final Map<Integer, BlockState> byId) {
        final Map<BlockState, Integer> javaIds = BedrockProtocol.MAPPINGS.getJavaBlockStates();
        final DataPalette palette = new DataPaletteImpl(0);
        for (int index = 0; index < states.length; index++) {
            final BlockState state = javaState.apply(states[index]);
            final int id = javaIds.getOrDefault(state, 0);
            // Several states can share an id, for example unmapped ones all at 0; the first state
            // seen is the one kept.
            byId.putIfAbsent(id, state);
            palette.setIdAt(index, id);
        }
        return palette;
    }

    /**
     * The Java state of a block, a fence or stair shaped by its loaded neighbours.
     */
    public BlockState javaBlockState(final BlockPosition position, final IntFunction<BlockState> javaState) {
        final BlockState state = javaState.apply(this.getBlockState(position));
        if (!ConnectedBlockShapes.isConnected(state)) return state;
        // Neighbours in unloaded sections are passed as null; the second function decides which
        // Java blocks count as full.
        return ConnectedBlockShapes.shape(position, state, neighbour -> this.isLoaded(neighbour) ? javaState.apply(this.getBlockState(neighbour)) : null,
                block -> BedrockProtocol.MAPPINGS.getJavaFullBlocks().contains(block.namespacedIdentifier()));
    }

    /**
     * A changed block and the loaded fences and stairs beside it: the Java blocks to send again.
     */
    public List<BlockPosition> javaBlockUpdates(final BlockPosition position, final IntFunction<BlockState> javaState) {
        // The changed block always comes first, even when it is not a fence or stair.
        final List<BlockPosition> updates = new ArrayList<>(List.of(position));
        for (final BlockPosition neighbour : List.of(new BlockPosition(position.x(), position.y(), position.z() - 1), new BlockPosition(position.x() + 1, position.y(), position.z()),
                new BlockPosition(position.x(), position.y(), position.z() + 1), new BlockPosition(position.x() - 1, position.y(), position.z()))) {
            // Only the four horizontal neighbours are considered, and only those that are loaded
            // fences or stairs are added.
            if (this.isLoaded(neighbour) && ConnectedBlockShapes.isConnected(javaState.apply(this.getBlockState(neighbour)))) updates.add(neighbour);
        }
        return updates;
    }

    private static int index(final BlockPosition position) {
        // Example: x 3, y 17, z -14 gives (1 << 8) | (2 << 4) | 3 = 0x123.
        return (position.y() & 15) << 8 | (position.z() & 15) << 4 | position.x() & 15;
    }

    /**
     * 26 bits each for x and z, 12 for y, as section coordinates.
     */
    private static long key(final int sectionX, final int sectionY, final int sectionZ) {
        // x takes bits 38 to 63 through the shift alone, y is masked into bits 26 to 37 and z into
        // bits 0 to 25. Section -1, 2, 3 decodes back to -1, 2, 3 because the decoders
        // sign-extend, while values beyond those widths wrap.
        return (long) sectionX << 38 | (long) (sectionY & 0xFFF) << 26 | sectionZ & 0x3FFFFFFL;
    }

}

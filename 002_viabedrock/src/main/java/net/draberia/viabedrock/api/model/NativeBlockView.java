/*
 * Keeps the latest block world described by NativeBlockIdentifiers messages and answers which
 * block name, fluid or state sits at a position. A Reset installs a fresh Snapshot. Section,
 * Update and Forget then edit a map from chunk key to per-layer section arrays, and Dictionary
 * merges state ids into a name map. accept is synchronized, while queries read the volatile
 * snapshot once without locking. Chunk arrays are replaced by copies rather than edited in place,
 * so a reader holding an older array still sees a consistent one.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NativeBlockView {
    /**
     * Null before the first Reset and after clear. Each query reads it once into a local, so one
     * lookup never mixes two worlds.
     */
    private volatile Snapshot snapshot;

    public synchronized void clear() {
        this.snapshot = null;
    }

    public boolean ready() {
        return this.snapshot != null;
    }

    public NativeBlockIdentifiers.Reset world() {
        final Snapshot current = this.snapshot;
        return current == null ? null : current.world;
    }

    public String baseGameVersion() {
        final NativeBlockIdentifiers.Reset world = this.world();
        return world == null ? null : world.baseGameVersion();
    }

    public synchronized void accept(final NativeBlockIdentifiers message) {
        // A Reset always discards every chunk and name, even when it repeats the same dimension.
        if (message instanceof NativeBlockIdentifiers.Reset reset) {
            this.snapshot = new Snapshot(reset);
            return;
        }
        final Snapshot current = this.snapshot;
        // Messages that arrive before any Reset, or that target another dimension, are ignored.
        if (current == null || message.dimension() != current.world.dimension()) return;
        if (message instanceof NativeBlockIdentifiers.Section section) {
            // The index is relative to the bottom section and computed in long to avoid overflow.
            // With minY -64, sectionY -4 maps to 0 and sectionY 19 maps to 23.
            final long index = (long) section.sectionY() - (current.world.minY() >> 4);
            if (index < 0 || index >= current.world.height() >> 4) throw new IllegalArgumentException("Native section lies outside the world");
            final long key = key(section.chunkX(), section.chunkZ());
            // A new chunk is refused once 8192 are stored, but a chunk already present may still
            // be replaced at the cap.
            if (!current.chunks.containsKey(key) && current.chunks.size() >= 8192) {
                throw new IllegalArgumentException("Native block view exceeds its chunk limit");
            }
            final NativeBlockSection[][] previous = current.chunks.get(key);
            final NativeBlockSection[][] layers = previous == null ? new NativeBlockSection[2][current.world.height() >> 4] : copyLayers(previous, section.layer());
            layers[section.layer()][(int) index] = section.blocks();
            current.chunks.put(key, layers);
        } else if (message instanceof NativeBlockIdentifiers.Update update) {
            final BlockPosition position = update.position();
            final NativeBlockSection[][] layers = current.chunks.get(key(position.x() >> 4, position.z() >> 4));
            final int index = sectionIndex(current.world, position.y());
            // Unlike Section, an update to an unloaded chunk or out-of-range height is dropped
            // silently.
            if (layers == null || index < 0 || index >= layers[update.layer()].length) return;
            final NativeBlockSection[][] replacement = copyLayers(layers, update.layer());
            final NativeBlockSection[] sections = replacement[update.layer()];
            // A missing section is treated as all air: a one-entry palette holding the world's air
            // id and no data words.
            final NativeBlockSection previous = sections[index] != null ? sections[index] : new NativeBlockSection(new int[]{current.world.air()}, new long[0]);
            sections[index] = previous.with(NativeBlockSection.index(position.x(), position.y(), position.z()), update.state());
            current.chunks.put(key(position.x() >> 4, position.z() >> 4), replacement);
        } else if (message instanceof NativeBlockIdentifiers.Dictionary dictionary) {
            // Entries are keyed by state, so a repeated state within one message keeps its last
            // entry. Totals are computed before anything is stored, so a rejected message leaves
            // names and dictionaryBytes unchanged.
            final Map<Integer, NativeBlockIdentifiers.Name> updates = new HashMap<>();
            for (final NativeBlockIdentifiers.Name name : dictionary.names()) updates.put(name.state(), name);
            int bytes = current.dictionaryBytes;
            int states = current.names.size();
            for (final NativeBlockIdentifiers.Name name : updates.values()) {
                final NativeBlockIdentifiers.Name previous = current.names.get(name.state());
                // Replacing a 27-byte entry with a 40-byte one adds 13 bytes and no new state.
                bytes += name.encodedSize() - (previous == null ? 0 : previous.encodedSize());
                states += previous == null ? 1 : 0;
            }
            // The limits are one million states and 64 MiB of predicted entry size.
            if (states > 1000000 || bytes > 67108864) {
                throw new IllegalArgumentException("Native block dictionary exceeds its retained limits");
            }
            current.names.putAll(updates);
            current.dictionaryBytes = bytes;
        } else if (message instanceof NativeBlockIdentifiers.Forget forget) {
            current.chunks.remove(key(forget.chunkX(), forget.chunkZ()));
        }
    }

    public String block(final int x, final int y, final int z) {
        // Only layer 0 is consulted, and an empty identifier is reported as null.
        final NativeBlockIdentifiers.Name state = this.state(x, y, z, 0);
        return state == null || state.identifier().isEmpty() ? null : state.identifier();
    }

    public NativeBlockIdentifiers.Name state(final int x, final int y, final int z, final int layer) {
        NativeBlockIdentifiers.layer(layer);
        return state(this.snapshot, x, y, z, layer);
    }

    public Integer fluidJavaId(final int x, final int y, final int z) {
        final Snapshot current = this.snapshot;
        final NativeBlockIdentifiers.Name secondary = state(current, x, y, z, 1);
        if (secondary == null || secondary.identifier().isEmpty()) return null;
        // Layer 1 wins unless it is air, in which case layer 0 decides; an unloaded position
        // resolves to the synthetic air entry, whose fluid id is -1.
        final NativeBlockIdentifiers.Name selected = secondary.identifier().equals("minecraft:air") ? state(current, x, y, z, 0) : secondary;
        return selected == null || selected.identifier().isEmpty() ? null : selected.fluidJavaId();
    }

    private static NativeBlockIdentifiers.Name state(final Snapshot current, final int x, final int y, final int z, final int layer) {
        if (current == null) return null;
        final NativeBlockSection[][] layers = current.chunks.get(key(x >> 4, z >> 4));
        final int index = sectionIndex(current.world, y);
        // A missing chunk, a y outside the world or an empty section all resolve to the synthetic
        // air entry rather than null.
        if (layers == null || index < 0 || index >= layers[layer].length || layers[layer][index] == null) return current.air;
        final int state = layers[layer][index].state(NativeBlockSection.index(x, y, z));
        // A state that is not the air id and has no dictionary entry yields null.
        return state == current.world.air() ? current.air : current.names.get(state);
    }

    private static int sectionIndex(final NativeBlockIdentifiers.Reset world, final int y) {
        // Returns -1 outside the world. With minY -64 and height 384, y -64 maps to 0, y 319 maps
        // to 23 and y 320 maps to -1.
        final long offset = (long) y - world.minY();
        return offset < 0 || offset >= world.height() ? -1 : (int) (offset >> 4);
    }

    /**
     * Holds one world's frame, chunks, names and their byte total. dictionaryBytes is only touched
     * inside the synchronized accept.
     */
    private static final class Snapshot {
        private final NativeBlockIdentifiers.Reset world;
        private final NativeBlockIdentifiers.Name air;
        private final Map<Long, NativeBlockSection[][]> chunks = new ConcurrentHashMap<>();
        private final Map<Integer, NativeBlockIdentifiers.Name> names = new ConcurrentHashMap<>();
        private int dictionaryBytes;
        private Snapshot(final NativeBlockIdentifiers.Reset world) {
            this.world = world;
            // Synthetic air uses the Reset's air id, no fluid (-1), friction 0.9 and empty
            // geometry.
            this.air = new NativeBlockIdentifiers.Name(world.air(), "minecraft:air", Map.of(), -1, 0.9F, NativeBlockGeometry.EMPTY);
        }
    }

    // Copy-on-write so concurrent readers never observe a half-updated layer
    private static NativeBlockSection[][] copyLayers(final NativeBlockSection[][] previous, final int layer) {
        // Only the outer array and the changed layer are cloned; the other layer's array stays
        // shared with the previous version.
        final NativeBlockSection[][] copy = previous.clone();
        copy[layer] = previous[layer].clone();
        return copy;
    }

    // Packs chunk x into the high and chunk z into the low 32 bits
    private static long key(final int x, final int z) {
        // Masking z stops its sign from spreading into x's bits; x 1 and z -1 give
        // 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFF_FFFFL);
    }
}

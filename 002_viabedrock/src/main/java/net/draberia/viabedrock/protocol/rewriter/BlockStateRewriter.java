/*
 * Holds one connection's Bedrock block palette and converts between network ids, runtime ids,
 * Bedrock states, Java states and block item headers. The constructor indexes the palette once:
 * each state to its first runtime id, hashes to runtime ids when hashed ids are in use, and custom
 * block components by name. It also builds the legacy id and metadata tables handed to
 * BlockItemStates. serverPalette builds the sorted list the constructor is given, and hash
 * supplies network ids in hashed mode. The maps are filled only in the constructor, and every
 * lookup afterwards only reads them.
 */
package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.util.Key;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.draberia.viabedrock.api.chunk.blockstate.BlockItemDescriptor;
import net.draberia.viabedrock.api.chunk.blockstate.BlockItemDescriptors;
import net.draberia.viabedrock.api.chunk.blockstate.BlockItemStates;
import net.draberia.viabedrock.api.chunk.blockstate.BlockRegistryNames;
import net.draberia.viabedrock.api.model.BedrockBlockState;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.model.ItemStackHeader;

/**
 * The server's block palette, runtime id = palette index, with its custom block definitions and
 * the block states block items stand for. Chunks and block updates name a state by its network
 * id: its runtime id, or the hash of its state when the game start says so.
 */
public final class BlockStateRewriter implements StorableObject {

    /**
     * Index in this list is the runtime id.
     */
    private final List<BedrockBlockState> palette;
    /**
     * Keeps the lowest runtime id of each state, since later duplicates are skipped by
     * putIfAbsent.
     */
    private final Map<BlockState, Integer> runtimeIds = new HashMap<>();
    private final Map<String, CompoundTag> components = new HashMap<>();
    private final BlockItemDescriptors descriptors;
    private final BlockItemStates itemStates;
    /**
     * Null when network ids equal runtime ids; otherwise maps each state hash to its runtime id.
     */
    private final Map<Integer, Integer> hashedRuntimeIds;

    public BlockStateRewriter(final List<BedrockBlockState> palette, final BlockProperties[] definitions) {
        this(palette, definitions, false);
    }

    /**
     * Legacy ids come from the palette's "block_id" tags, and the state of a legacy id and
     * metadata from the palette order the descriptors derive.
     */
    public BlockStateRewriter(final List<BedrockBlockState> palette, final BlockProperties[] definitions, final boolean hashedNetworkIds) {
        // An unmodifiable copy, so later changes to the caller's list cannot shift runtime ids.
        this.palette = List.copyOf(palette);
        this.hashedRuntimeIds = hashedNetworkIds ? new HashMap<>() : null;
        // Runs only in hashed mode; on a hash collision the lowest runtime id keeps the hash.
        for (int runtimeId = 0; hashedNetworkIds && runtimeId < this.palette.size(); runtimeId++) {
            this.hashedRuntimeIds.putIfAbsent(hash(this.palette.get(runtimeId)), runtimeId);
        }
        final Map<String, Integer> legacyIds = new HashMap<>();
        for (int runtimeId = 0; runtimeId < this.palette.size(); runtimeId++) {
            final BedrockBlockState state = this.palette.get(runtimeId);
            this.runtimeIds.putIfAbsent(state, runtimeId);
            // Each block name takes the legacy id from its first state that carries an int
            // "block_id" tag.
            if (state.blockStateTag().get("block_id") instanceof final IntTag id) legacyIds.putIfAbsent(state.namespacedIdentifier(), id.asInt());
        }
        for (final BlockProperties definition : definitions) {
            // Only definitions with a "components" compound are kept; a later definition of the
            // same name replaces an earlier one.
            if (definition.properties().get("components") instanceof final CompoundTag value) this.components.put(definition.name(), value);
        }
        this.descriptors = new BlockItemDescriptors(this.palette, Map.of());
        final Map<Integer, BedrockBlockState> legacyStates = new HashMap<>();
        for (final BedrockBlockState state : this.palette) {
            final BlockItemDescriptor descriptor = this.descriptors.resolve(state);
            // The key packs the legacy id above six bits of metadata, e.g. id 5, metadata 2 gives
            // 5 << 6 | 2 = 322. Metadata above 0x3F would spill into the id bits, so such states
            // are left out.
            if (descriptor != null && descriptor.auxiliary() <= 0x3F) legacyStates.putIfAbsent(descriptor.legacyId() << 6 | descriptor.auxiliary(), state);
        }
        this.itemStates = new BlockItemStates(this.palette, new BlockRegistryNames(this.palette.stream().map(BlockState::namespacedIdentifier).toList()), this.descriptors, legacyIds, legacyStates);
    }

    /**
     * The kind of container block at a runtime id: its path, with every shulker box colour as
     * "shulker_box". Null for an unknown runtime id.
     */
    public String tag(final int runtimeId) {
        // Null for any runtime id outside the palette.
        final BedrockBlockState state = this.state(runtimeId);
        if (state == null) return null;
        final String path = Key.stripMinecraftNamespace(state.namespacedIdentifier());
        // Every name ending in "shulker_box", coloured or not, becomes "shulker_box"; other paths
        // pass through unchanged.
        return path.endsWith("shulker_box") ? "shulker_box" : path;
    }

    /**
     * The components of a custom block's definition, or null.
     */
    public CompoundTag blockComponents(final int runtimeId) {
        final BedrockBlockState state = this.state(runtimeId);
        // Vanilla blocks have no definition entry, so they give null too.
        return state == null ? null : this.components.get(state.namespacedIdentifier());
    }

    /**
     * The server's palette: the vanilla states and every state of each custom block (its enum
     * properties combined, the last changing fastest), blocks ordered by the 64-bit FNV-1 hash of
     * their names.
     */
    public static List<BedrockBlockState> serverPalette(final List<BedrockBlockState> vanilla, final BlockProperties[] definitions) {
        // Works on a copy; the vanilla list is not changed.
        final List<BedrockBlockState> palette = new ArrayList<>(vanilla);
        for (final BlockProperties definition : definitions) {
            // Starts from one empty state, and each enum property multiplies the set: properties
            // with 2 and 3 options give 6 states. A definition without properties yields a single
            // state.
            List<CompoundTag> states = List.of(new CompoundTag());
            if (definition.properties().get("properties") instanceof final ListTag<?> properties) {
                for (final Tag property : properties) {
                    // Entries that are not compounds or lack an "enum" list are skipped; an empty
                    // enum list empties the set, so that block adds no states.
                    if (!(property instanceof final CompoundTag values) || !(values.get("enum") instanceof final ListTag<?> options)) continue;
                    final List<CompoundTag> combined = new ArrayList<>();
                    for (final CompoundTag state : states) {
                        for (final Tag option : options) {
                            final CompoundTag next = state.copy();
                            // A property without a name is stored under the empty key.
                            next.put(values.getString("name", ""), option);
                            combined.add(next);
                        }
                    }
                    states = combined;
                }
            }
            for (final CompoundTag values : states) {
                final Map<String, String> properties = new LinkedHashMap<>();
                // Number tags become decimal text, string tags their value, and any other tag an
                // empty string.
                values.forEach(entry -> properties.put(entry.getKey(), entry.getValue() instanceof final NumberTag value ? Integer.toString(value.asInt())
                        : entry.getValue() instanceof final StringTag value ? value.getValue() : ""));
                final CompoundTag tag = new CompoundTag();
                tag.putString("name", definition.name());
                tag.put("states", values);
                palette.add(new BedrockBlockState(definition.name(), properties, tag));
            }
        }
        // Sorting by unsigned hash moves vanilla states too, so runtime ids are only valid after
        // this sort. The sort is stable, which keeps each block's states in their combination
        // order.
        palette.sort(Comparator.comparing(state -> fnv1(state.namespacedIdentifier()), Long::compareUnsigned));
        return palette;
    }

    private static long fnv1(final String name) {
        long hash = 0xCBF29CE484222325L;
        // FNV-1 multiplies and then XORs each UTF-8 byte; long overflow wraps as the algorithm
        // expects.
        for (final byte b : name.getBytes(StandardCharsets.UTF_8)) hash = hash * 0x100000001B3L ^ (b & 0xFF);
        return hash;
    }

    /**
     * The runtime id of a network id; -1 for an unknown hash.
     */
    public int runtimeId(final int networkId) {
        // Without hashing the id is returned as is; an unknown hash gives -1, which state turns
        // into null.
        return this.hashedRuntimeIds == null ? networkId : this.hashedRuntimeIds.getOrDefault(networkId, -1);
    }

    /**
     * The network id of a runtime id: its hash when the server names blocks by hashes.
     */
    public int networkId(final int runtimeId) {
        // Ids outside the palette pass through unchanged even in hashed mode.
        return this.hashedRuntimeIds == null || runtimeId < 0 || runtimeId >= this.palette.size() ? runtimeId : hash(this.palette.get(runtimeId));
    }

    /**
     * The Java state of a runtime id through the Bedrock to Java mapping; air when it has none.
     */
    public BlockState javaState(final int runtimeId) {
        final BedrockBlockState state = this.state(runtimeId);
        final BlockState javaState = state == null ? null : BedrockProtocol.MAPPINGS.getBedrockToJavaBlockStates().get(state);
        // An unknown runtime id, or a state with no Java mapping, falls back to plain air with no
        // properties.
        return javaState != null ? javaState : new BlockState("minecraft:air", Map.of());
    }

    /**
     * The network hash of a state: 32-bit FNV-1a over the little-endian NBT of its name and its
     * states in key order.
     */
    static int hash(final BedrockBlockState state) {
        final CompoundTag tag = new CompoundTag();
        tag.putString("name", state.namespacedIdentifier());
        final CompoundTag states = new CompoundTag();
        // Copying the states through a TreeMap orders them by key, so the hash does not depend on
        // stored order; a missing "states" compound hashes as an empty one.
        if (state.blockStateTag().get("states") instanceof final CompoundTag values) new TreeMap<>(values.getValue()).forEach(states::put);
        tag.put("states", states);
        final ByteBuf buffer = Unpooled.buffer();
        LittleEndianNbt.writeRoot(buffer, tag);
        // FNV-1a XORs each byte first and then multiplies, with int overflow wrapping.
        int hash = 0x811C9DC5;
        while (buffer.isReadable()) hash = (hash ^ buffer.readUnsignedByte()) * 0x01000193;
        return hash;
    }

    public BedrockBlockState state(final int runtimeId) {
        return runtimeId >= 0 && runtimeId < this.palette.size() ? this.palette.get(runtimeId) : null;
    }

    /**
     * The state a block item of this name and metadata places, as an item header block; null
     * when the name is no block.
     */
    public ItemStackHeader.Block itemBlock(final String identifier, final short metadata) {
        // A name or metadata that resolves to no state gives null through block.
        return this.block(this.itemStates.resolve(identifier, metadata));
    }

    /**
     * The block of a saved "Block" compound (name and states, numbers as decimal text), or null
     * when the palette lacks it.
     */
    public ItemStackHeader.Block serializedBlock(final CompoundTag block) {
        // Number tags become decimal text and strings stay as they are, the same conversion
        // serverPalette uses for custom blocks.
        final Map<String, String> properties = new HashMap<>();
        if (block.get("states") instanceof final CompoundTag states) {
            states.forEach(entry -> properties.put(entry.getKey(), entry.getValue() instanceof final NumberTag value ? Integer.toString(value.asInt())
                    : entry.getValue() instanceof final StringTag value ? value.getValue() : ""));
        }
        // A missing name is looked up as the empty string, which normally matches nothing and
        // gives null.
        final Integer runtimeId = this.runtimeIds.get(new BlockState(block.getString("name", ""), properties));
        return runtimeId == null ? null : this.block(this.palette.get(runtimeId));
    }

    /**
     * The block of a network item's runtime id, or null for an unknown one.
     */
    public ItemStackHeader.Block runtimeBlock(final int runtimeId) {
        return this.block(this.state(runtimeId));
    }

    public BlockItemDescriptor descriptor(final int runtimeId) {
        return this.descriptors.resolve(this.state(runtimeId));
    }

    /**
     * Shared by the three item lookups; null in gives null out.
     */
    private ItemStackHeader.Block block(final BedrockBlockState state) {
        if (state == null) return null;
        final BlockItemDescriptor descriptor = this.descriptors.resolve(state);
        // The runtime id is the first one of an equal state, and the metadata is null when no
        // descriptor resolves.
        return new ItemStackHeader.Block(this.runtimeIds.get(state), descriptor != null ? descriptor.auxiliary() : null);
    }

}

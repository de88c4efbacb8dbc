/*
 * Handles the Bedrock world packets. Level chunks and sub-chunks are decoded into arrays of 4096
 * runtime ids and stored in the ChunkTracker, then rebuilt from it as Java LEVEL_CHUNK_WITH_LIGHT
 * packets. The same arrays go to the client mod as packed native sections, each preceded by the
 * names of any states it has not yet seen. startWorld must run before chunks arrive, since
 * sendNames reads the WorldState it stores, and changeDimension clears the named set so each
 * dimension is named from scratch. Cached payloads and data for any dimension other than the
 * tracked one are read and dropped.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.chunks.DataPalette;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.BedrockBlockState;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.NativeBlockIdentifiers;
import net.draberia.viabedrock.api.model.NativeBlockSection;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The world's blocks: Bedrock chunks and block updates go to the chunk tracker, to the Java
 * client as Java chunks and block updates, and to the client mod as native block identities.
 */
public final class ChunkPackets {

    /** SUB_CHUNK results: the sub-chunk's blocks follow, or it is all air. */
    private static final int SUB_CHUNK_SUCCESS = 1;
    /**
     * Any other SUB_CHUNK result is skipped, leaving the tracked section as it was.
     */
    private static final int SUB_CHUNK_ALL_AIR = 6;

    public static void register(final BedrockProtocol protocol) {
        // Chunk x and z, dimension, sub-chunk count (negative when SUB_CHUNK packets bring the
        // sections), optional highest sub-chunk (present when they bring those up to it), cache
        // flag, blob ids, then the sub-chunks, biomes and block entities.
        protocol.registerClientbound(ClientboundBedrockPackets.LEVEL_CHUNK, null, wrapper -> {
            // The Bedrock packet never passes on; the Java chunk is built and sent separately
            // below.
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final int chunkX = wrapper.read(BedrockTypes.VAR_INT);
            final int chunkZ = wrapper.read(BedrockTypes.VAR_INT);
            final int dimension = wrapper.read(BedrockTypes.VAR_INT);
            final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final Integer highest = wrapper.read(Types.BOOLEAN) ? wrapper.read(BedrockTypes.VAR_INT) : null;
            final boolean cached = wrapper.read(Types.BOOLEAN);
            // Blob ids are read and discarded; cached chunks are dropped below, so the ids are
            // never needed.
            for (int i = 0, blobs = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < blobs; i++) wrapper.read(BedrockTypes.LONG_LE);
            // The payload is read before the checks below, so the packet is fully consumed even
            // when the chunk is dropped.
            final ByteBuf payload = Unpooled.wrappedBuffer(wrapper.read(BedrockTypes.BYTE_ARRAY));
            final ChunkTracker chunks = user.get(ChunkTracker.class);
            // Dimension.values()[dimension] throws for an id outside the enum.
            if (cached || chunks.getDimension() != Dimension.values()[dimension]) return;
            final int minSection = bedrockMinSection(chunks.getDimension());
            if (count < 0 || highest != null) {
                // -1 asks for every sub-chunk; a highest sub-chunk asks for those up to it.
                final int sections = highest != null ? highest : bedrockSections(chunks.getDimension());
                final PacketWrapper request = PacketWrapper.create(ServerboundBedrockPackets.SUB_CHUNK_REQUEST, user);
                request.write(BedrockTypes.VAR_INT, dimension);
                request.write(BedrockTypes.UNSIGNED_VAR_INT, sections);
                // Each entry is an x, y, z offset from the base written after the list; only y
                // varies, so one column is requested.
                for (int i = 0; i < sections; i++) {
                    request.write(Types.BYTE, (byte) 0);
                    request.write(Types.BYTE, (byte) i);
                    request.write(Types.BYTE, (byte) 0);
                }
                request.write(BedrockTypes.INT_LE, chunkX);
                request.write(BedrockTypes.INT_LE, minSection);
                request.write(BedrockTypes.INT_LE, chunkZ);
                // Nothing goes to the Java client yet; the chunk is sent when the SUB_CHUNK reply
                // arrives.
                request.sendToServer(BedrockProtocol.class);
                return;
            }
            // Inline sub-chunks fill sections upward from the dimension's lowest one, unless a
            // version 9 sub-chunk gives its own y.
            for (int i = 0; i < count; i++) readSubChunk(user, payload, chunkX, minSection + i, chunkZ);
            // A count of 0 still sends a Java chunk, built from whatever sections the tracker
            // holds.
            sendJavaChunk(user, chunkX, chunkZ);
        });
        // Cache flag, dimension, origin sub-chunk, then per sub-chunk its offset, result, optional
        // payload, two height maps (a type, then optionally 16 rows) and an optional blob id.
        protocol.registerClientbound(ClientboundBedrockPackets.SUB_CHUNK, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final boolean cached = wrapper.read(Types.BOOLEAN);
            final int dimension = wrapper.read(BedrockTypes.VAR_INT);
            final int originX = wrapper.read(BedrockTypes.INT_LE);
            final int originY = wrapper.read(BedrockTypes.INT_LE);
            final int originZ = wrapper.read(BedrockTypes.INT_LE);
            final ChunkTracker chunks = user.get(ChunkTracker.class);
            final Set<Long> loaded = new LinkedHashSet<>();
            for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
                // The offsets are signed bytes, so an entry can lie up to 128 chunks or sections
                // below the origin.
                final int chunkX = originX + wrapper.read(Types.BYTE);
                final int sectionY = originY + wrapper.read(Types.BYTE);
                final int chunkZ = originZ + wrapper.read(Types.BYTE);
                final short result = wrapper.read(Types.UNSIGNED_BYTE);
                final byte[] payload = wrapper.read(Types.BOOLEAN) ? wrapper.read(BedrockTypes.BYTE_ARRAY) : null;
                for (int map = 0; map < 2; map++) {
                    wrapper.read(Types.UNSIGNED_BYTE); // Height map type
                    if (wrapper.read(Types.BOOLEAN)) for (int row = 0; row < 16; row++) wrapper.read(BedrockTypes.BYTE_ARRAY);
                }
                if (wrapper.read(Types.BOOLEAN)) wrapper.read(BedrockTypes.LONG_LE); // Blob id
                // Every field of the entry is read before this check, so the cursor stays aligned
                // for the next entry even when this one is skipped.
                if (cached || chunks.getDimension() != Dimension.values()[dimension]) continue;
                if (result == SUB_CHUNK_SUCCESS && payload != null) {
                    readSubChunk(user, Unpooled.wrappedBuffer(payload), chunkX, sectionY, chunkZ);
                } else if (result == SUB_CHUNK_ALL_AIR) {
                    // An all-air sub-chunk is stored and sent as 4096 copies of the air runtime
                    // id, so the tracker and the native view both hold a full section.
                    final int[] air = new int[4096];
                    Arrays.fill(air, airRuntimeId(user.get(BlockStateRewriter.class)));
                    chunks.setSection(chunkX, sectionY, chunkZ, air);
                    sendNames(user, air);
                    sendIdentities(user, new NativeBlockIdentifiers.Section(dimension, chunkX, sectionY, chunkZ, 0, section(air)));
                } else {
                    continue;
                }
                // Packs x into the high 32 bits and z into the low 32; the mask stops a negative z
                // from filling the high half. x -1 and z 2 give 0xFFFFFFFF00000002.
                loaded.add((long) chunkX << 32 | chunkZ & 0xFFFFFFFFL);
            }
            // Each column touched is sent once, after all its sub-chunks are stored, in first-seen
            // order; the shifts undo the packing above.
            for (final long chunk : loaded) sendJavaChunk(user, (int) (chunk >> 32), (int) chunk);
        });
        // The centre block and radius (in blocks) of the chunks the server keeps sent, then the
        // chunks it saved: the Java client centres its chunks there, and the chunks outside are
        // forgotten.
        protocol.registerClientbound(ClientboundBedrockPackets.NETWORK_CHUNK_PUBLISHER_UPDATE, ClientboundPackets26_3.SET_CHUNK_CACHE_CENTER, wrapper -> {
            // Not cancelled: the wrapper becomes SET_CHUNK_CACHE_CENTER once the Bedrock fields
            // are read and the centre chunk is written.
            final UserConnection user = wrapper.user();
            final BlockPosition center = wrapper.read(BedrockTypes.BLOCK_POSITION);
            final int radius = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int i = 0, saved = wrapper.read(BedrockTypes.INT_LE); i < saved; i++) {
                wrapper.read(BedrockTypes.VAR_INT);
                wrapper.read(BedrockTypes.VAR_INT);
            }
            // >> 4 turns block coordinates into chunk coordinates, rounding down: x -1 gives chunk
            // -1 and x 31 gives chunk 1.
            wrapper.write(Types.VAR_INT, center.x() >> 4);
            wrapper.write(Types.VAR_INT, center.z() >> 4);
            final ChunkTracker chunks = user.get(ChunkTracker.class);
            // The radius is in blocks, so >> 4 gives chunks: 160 becomes 10.
            for (final int[] chunk : chunks.chunksOutside(center.x() >> 4, center.z() >> 4, radius >> 4)) {
                chunks.unloadChunk(chunk[0], chunk[1]);
                final PacketWrapper forget = PacketWrapper.create(ClientboundPackets26_3.FORGET_LEVEL_CHUNK, user);
                forget.write(Types.INT, chunk[1]);
                forget.write(Types.INT, chunk[0]);
                forget.send(BedrockProtocol.class);
                // The native view forgets the same column, keyed by the tracked dimension's
                // ordinal.
                sendIdentities(user, new NativeBlockIdentifiers.Forget(chunks.getDimension().ordinal(), chunk[0], chunk[1]));
            }
        });
        // Position, network id, flags, layer.
        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_BLOCK, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final BlockPosition position = wrapper.read(BedrockTypes.BLOCK_POSITION);
            final int runtimeId = user.get(BlockStateRewriter.class).runtimeId(wrapper.read(BedrockTypes.UNSIGNED_VAR_INT));
            wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); // Flags
            final int layer = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final ChunkTracker chunks = user.get(ChunkTracker.class);
            // Blocks in unloaded chunks are dropped, as are layers above 1; layers 0 and 1 match
            // the two storages that sections report.
            if (!chunks.isLoaded(position) || layer > 1) return;
            sendNames(user, new int[]{runtimeId});
            sendIdentities(user, new NativeBlockIdentifiers.Update(chunks.getDimension().ordinal(), position, layer, runtimeId));
            // Layer 1 updates reach only the native view; the tracker and the Java client see
            // layer 0 alone.
            if (layer != 0) return;
            chunks.setBlockState(position, runtimeId);
            // Each position javaBlockUpdates returns gets a BLOCK_UPDATE whose state is read back
            // from the tracker.
            for (final BlockPosition changed : chunks.javaBlockUpdates(position, user.get(BlockStateRewriter.class)::javaState)) sendJavaBlock(user, changed);
        });
    }

    /**
     * The world of the game start: its dimension, and the client mod's native block view.
     */
    static void startWorld(final UserConnection user, final int dimension, final String baseGameVersion, final int generator) {
        // The world is stored first because changeDimension skips the native reset when no
        // WorldState is present.
        final WorldState world = new WorldState(baseGameVersion, generator);
        user.put(world);
        changeDimension(user, dimension);
    }

    /**
     * A new dimension starts with no chunks, on the translator's side and in the native block view.
     */
    static void changeDimension(final UserConnection user, final int dimension) {
        // An id outside the enum throws here, before any state changes.
        final Dimension value = Dimension.values()[dimension];
        user.get(ChunkTracker.class).setDimension(value);
        final WorldState world = user.get(WorldState.class);
        final BlockStateRewriter blocks = user.get(BlockStateRewriter.class);
        // Without a WorldState or a rewriter only the tracker's dimension changes and no reset is
        // sent.
        if (world == null || blocks == null) return;
        // Clearing the named set makes sendNames send every state's identity again in the new
        // dimension.
        world.named.clear();
        // The reset gives the lowest block y and the height in blocks; the overworld gives -64 and
        // 384.
        sendIdentities(user, new NativeBlockIdentifiers.Reset(dimension, bedrockMinSection(value) << 4, bedrockSections(value) << 4, airRuntimeId(blocks), world.baseGameVersion, world.generator));
    }

    /**
     * A sub-chunk of the network format: version 8 (storage count) or 9 (storage count and y
     * index), then each storage's header (bits per block and a runtime flag), its packed
     * little-endian words, and its palette of network ids. Storage 0 holds the blocks, storage 1
     * what shares their place (such as water).
     */
    private static void readSubChunk(final UserConnection user, final ByteBuf buffer, final int chunkX, final int defaultY, final int chunkZ) {
        final int version = buffer.readUnsignedByte();
        if (version != 8 && version != 9) throw new IllegalArgumentException("Unsupported sub-chunk version " + version);
        final int storages = buffer.readUnsignedByte();
        // Version 8 has no y byte, so the caller's section y is used; a version 9 y is a signed
        // byte.
        final int sectionY = version == 9 ? buffer.readByte() : defaultY;
        final ChunkTracker chunks = user.get(ChunkTracker.class);
        for (int layer = 0; layer < storages; layer++) {
            // Every storage is decoded in turn even when unused, since each follows the one before
            // it in the buffer.
            final int[] states = readStorage(buffer, user.get(BlockStateRewriter.class));
            // Only storage 0 reaches the tracker, and so the Java chunk.
            if (layer == 0) chunks.setSection(chunkX, sectionY, chunkZ, states);
            if (layer > 1) continue;
            sendNames(user, states);
            sendIdentities(user, new NativeBlockIdentifiers.Section(chunks.getDimension().ordinal(), chunkX, sectionY, chunkZ, layer, section(states)));
        }
    }

    /**
     * Runtime ids of a storage's 4096 blocks, indexed (y << 8) | (z << 4) | x; the wire orders
     * them x, then z, then y. A storage of zero bits has a single palette entry and no count.
     */
    private static int[] readStorage(final ByteBuf buffer, final BlockStateRewriter blocks) {
        final int header = buffer.readUnsignedByte();
        if ((header & 1) == 0) throw new IllegalArgumentException("Sub-chunk storage without runtime ids");
        // The upper seven bits give the bits per block; header 0x09 means 4 bits and runtime ids.
        final int bits = header >> 1;
        final int[] indexes = new int[4096];
        if (bits != 0) {
            // Entries never cross words and the leftover high bits are padding; with 5 bits a word
            // holds 6, so 4096 blocks take 683 words.
            final int perWord = 32 / bits;
            for (int block = 0; block < 4096; ) {
                final int word = buffer.readIntLE();
                for (int i = 0; i < perWord && block < 4096; i++, block++) indexes[block] = word >>> i * bits & (1 << bits) - 1;
            }
        }
        // With zero bits no words are read and every index stays 0, so each block takes
        // palette[0].
        final int[] palette = new int[bits == 0 ? 1 : BedrockTypes.VAR_INT.read(buffer)];
        for (int i = 0; i < palette.length; i++) palette[i] = blocks.runtimeId(BedrockTypes.VAR_INT.read(buffer));
        final int[] states = new int[4096];
        // The wire index is x << 8 | z << 4 | y, so its low nibble (y) becomes the top of the
        // stored index; wire 0x123 (x 1, z 2, y 3) is stored at 0x321.
        for (int block = 0; block < 4096; block++) states[(block & 15) << 8 | (block >> 4 & 15) << 4 | block >> 8] = palette[indexes[block]];
        return states;
    }

    /**
     * A Java chunk of the tracked sections over the Java dimension's height: block states only,
     * plains biome, no heightmaps, block entities or light.
     */
    private static void sendJavaChunk(final UserConnection user, final int chunkX, final int chunkZ) {
        final ChunkTracker chunks = user.get(ChunkTracker.class);
        final BlockStateRewriter blocks = user.get(BlockStateRewriter.class);
        // Enough bits for the largest Java state id; 30000 states need 15 bits.
        final int globalBits = 32 - Integer.numberOfLeadingZeros(BedrockProtocol.MAPPINGS.getJavaBlockStates().size() - 1);
        final ByteBuf data = Unpooled.buffer();
        // Java sections follow the Java heights, not bedrockSections: the overworld spans -4 to 19
        // and other dimensions 0 to 15. A null section is written as id 0 throughout.
        final int minSection = chunks.getDimension() == Dimension.OVERWORLD ? -4 : 0;
        for (int sectionY = minSection; sectionY < minSection + (chunks.getDimension() == Dimension.OVERWORLD ? 24 : 16); sectionY++) {
            final DataPalette section = chunks.javaSection(chunkX, sectionY, chunkZ, blocks::javaState);
            final int[] ids = new int[4096];
            final Map<Integer, Integer> palette = new LinkedHashMap<>();
            int blockCount = 0;
            for (int index = 0; index < 4096; index++) {
                ids[index] = section == null ? 0 : section.idAt(index);
                // The palette keeps first-seen order, so palette index 0 is the state of block 0.
                palette.putIfAbsent(ids[index], palette.size());
                // Every non-zero id counts as a block.
                if (ids[index] != 0) blockCount++;
            }
            data.writeShort(blockCount);
            // A section of one value is written as 0 bits and that id, with no data array.
            if (palette.size() == 1) {
                data.writeByte(0);
                Types.VAR_INT.writePrimitive(data, ids[0]);
            } else {
                // 4 to 8 bits index a palette; more take the global ids.
                final int paletteBits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
                final boolean direct = paletteBits > 8;
                final int bits = direct ? globalBits : paletteBits;
                data.writeByte(bits);
                if (!direct) {
                    Types.VAR_INT.writePrimitive(data, palette.size());
                    for (final int id : palette.keySet()) Types.VAR_INT.writePrimitive(data, id);
                }
                // Entries do not cross longs: 4 bits fit 16 per long, while 5 bits fit 12 and
                // leave 4 bits unused.
                final int perLong = 64 / bits;
                for (int block = 0; block < 4096; ) {
                    long word = 0;
                    for (int i = 0; i < perLong && block < 4096; i++, block++) word |= (long) (direct ? ids[block] : palette.get(ids[block])) << i * bits;
                    data.writeLong(word);
                }
            }
            data.writeByte(0); // Biomes: one entry
            Types.VAR_INT.writePrimitive(data, 0);
        }
        final byte[] bytes = new byte[data.readableBytes()];
        data.readBytes(bytes);
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.LEVEL_CHUNK_WITH_LIGHT, user);
        packet.write(Types.INT, chunkX);
        packet.write(Types.INT, chunkZ);
        packet.write(Types.VAR_INT, 0); // Heightmaps
        packet.write(Types.BYTE_ARRAY_PRIMITIVE, bytes);
        packet.write(Types.VAR_INT, 0); // Block entities
        for (int i = 0; i < 6; i++) packet.write(Types.VAR_INT, 0); // Light masks and arrays
        packet.send(BedrockProtocol.class);
        // Each position javaEdgeUpdates returns is then sent as a single block update, after the
        // chunk, so it replaces that block's data in the chunk.
        for (final BlockPosition position : chunks.javaEdgeUpdates(chunkX, chunkZ, blocks::javaState)) sendJavaBlock(user, position);
    }

    private static void sendJavaBlock(final UserConnection user, final BlockPosition position) {
        // The state is read from the tracker, so it reflects every update stored before the call.
        final BlockState state = user.get(ChunkTracker.class).javaBlockState(position, user.get(BlockStateRewriter.class)::javaState);
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.BLOCK_UPDATE, user);
        packet.write(Types.BLOCK_POSITION1_14, position);
        // A state missing from the Java mapping is sent as id 0.
        packet.write(Types.VAR_INT, BedrockProtocol.MAPPINGS.getJavaBlockStates().getOrDefault(state, 0));
        packet.send(BedrockProtocol.class);
    }

    /**
     * The identity of each state not yet named in this dimension, up to 256 a message.
     */
    private static void sendNames(final UserConnection user, final int[] states) {
        final WorldState world = user.get(WorldState.class);
        final BlockStateRewriter blocks = user.get(BlockStateRewriter.class);
        final Map<BlockState, Integer> javaIds = BedrockProtocol.MAPPINGS.getJavaBlockStates();
        final List<NativeBlockIdentifiers.Name> names = new ArrayList<>();
        for (final int runtimeId : states) {
            final BedrockBlockState state = blocks.state(runtimeId);
            // Unknown runtime ids and ids already named in this dimension are skipped, so each
            // identity goes out once per dimension; the bit set is indexed by runtime id.
            if (state == null || world.named.get(runtimeId)) continue;
            world.named.set(runtimeId);
            final BlockState javaState = blocks.javaState(runtimeId);
            // Only water and lava carry their Java state id; every other entry sends -1, as does a
            // fluid missing from the mapping.
            final boolean fluid = javaState.identifier().equals("water") || javaState.identifier().equals("lava");
            names.add(new NativeBlockIdentifiers.Name(runtimeId, state.namespacedIdentifier(), state.properties(), fluid ? javaIds.getOrDefault(javaState, -1) : -1));
            // Full batches of 256 go out as they fill and the rest after the loop; 600 new states
            // give messages of 256, 256 and 88.
            if (names.size() == 256) {
                sendIdentities(user, new NativeBlockIdentifiers.Dictionary(user.get(ChunkTracker.class).getDimension().ordinal(), names));
                names.clear();
            }
        }
        if (!names.isEmpty()) sendIdentities(user, new NativeBlockIdentifiers.Dictionary(user.get(ChunkTracker.class).getDimension().ordinal(), names));
    }

    private static void sendIdentities(final UserConnection user, final NativeBlockIdentifiers message) {
        MultiStatePackets.reply(user, NativeBlockIdentifiers.CHANNEL, NativeBlockIdentifiers.TYPE, message);
    }

    /**
     * The native form of a section: its distinct states and their indices packed tightly.
     */
    private static NativeBlockSection section(final int[] states) {
        // Entries are numbered in first-seen order, so a block's index is its state's position in
        // the array returned with the data.
        final Map<Integer, Integer> entries = new LinkedHashMap<>();
        for (final int state : states) entries.putIfAbsent(state, entries.size());
        // Uses the fewest bits that index every entry, with no minimum: 2 entries need 1 bit, 5
        // need 3, and a single entry needs 0 and an empty data array.
        final int bits = entries.size() <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(entries.size() - 1);
        // 4096 * bits is always a multiple of 64, so the long count is exact; 3 bits give 192
        // longs.
        final long[] data = new long[bits * 4096 / 64];
        for (int block = 0; bits > 0 && block < 4096; block++) {
            final long bit = (long) block * bits;
            final long value = entries.get(states[block]);
            // Unlike the two wire formats above, values pack tightly and may cross into the next
            // long.
            data[(int) (bit >>> 6)] |= value << (bit & 63);
            // With 3 bits, block 21 starts at bit 63: its low bit ends the first long and its top
            // two bits start the next.
            if ((bit & 63) + bits > 64) data[(int) (bit >>> 6) + 1] |= value >>> (64 - (bit & 63));
        }
        return new NativeBlockSection(entries.keySet().stream().mapToInt(Integer::intValue).toArray(), data);
    }

    /**
     * Looks up air by its bare name, with no properties, through the rewriter on every call.
     */
    private static int airRuntimeId(final BlockStateRewriter blocks) {
        final CompoundTag air = new CompoundTag();
        air.putString("name", "minecraft:air");
        return blocks.serializedBlock(air).runtimeId();
    }

    private static int bedrockMinSection(final Dimension dimension) {
        return dimension == Dimension.OVERWORLD ? -4 : 0;
    }

    private static int bedrockSections(final Dimension dimension) {
        // This count sets both how many sub-chunks are requested and the height the native reset
        // reports.
        return dimension == Dimension.OVERWORLD ? 24 : dimension == Dimension.NETHER ? 8 : 16;
    }

    /**
     * The game start's world settings and the states the native block view has names for.
     */
    private static final class WorldState implements StorableObject {

        private final String baseGameVersion;
        private final int generator;
        /**
         * Runtime ids already named to the native view in the current dimension; changeDimension
         * clears it.
         */
        private final BitSet named = new BitSet();

        private WorldState(final String baseGameVersion, final int generator) {
            this.baseGameVersion = baseGameVersion;
            this.generator = generator;
        }

    }

    private ChunkPackets() {
    }

}

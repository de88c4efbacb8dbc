/*
 * Feeds Bedrock world packets through a connection and checks the tracked world, the block-state
 * rewriter and what the Java client receives. startGame builds a minimal game start byte by byte
 * with a chosen dimension, hashed-id flag and custom blocks, and release answers the ping it
 * causes, after which held world packets flow. chunk sends chunk 0 0 holding the one sub-chunk
 * built by subChunk, which puts palette entries 1, 2 and 3 at x 0, 1 and 2 of y 64, z 0;
 * updateBlock then changes single blocks. runtimeId and javaId look states up in
 * BedrockProtocol.MAPPINGS.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.NativeBlockIdentifiers;
import net.draberia.viabedrock.api.model.NativeBlockView;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.model.GameRule;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorldPacketsTest extends ProtocolConnectionTest {

    /** The network hashes of minecraft:air, chest facing north, oak_fence, stone and barrel facing 2. */
    private static final int AIR = -604749536;
    private static final int CHEST = -1132117234;
    private static final int FENCE = 1997655867;
    private static final int STONE = -2144268767;
    private static final int BARREL = 1071581843;
    /**
     * Where subChunk puts palette entry 1, which is the chest in every palette these tests send.
     */
    private static final BlockPosition CHEST_AT = new BlockPosition(0, 64, 0);

    /**
     * Only the protocol and state are set; each test sends its own game start.
     */
    WorldPacketsTest() {
        this.user.addProtocol(new BedrockProtocol());
        this.user.getProtocolInfo().setState(State.PLAY);
    }

    /**
     * Dimension 1 in the game start must give the Nether; after release, a change to 2 must give
     * the End and a Java RESPAWN naming it.
     */
    @Test
    void dimensionFollowsTheGameStartAndItsChange() {
        this.startGame(1, false);
        assertEquals(Dimension.NETHER, this.user.get(ChunkTracker.class).getDimension());

        // The ping is answered first so the change is not held behind it.
        this.release();
        this.clientbound(ClientboundBedrockPackets.CHANGE_DIMENSION, b -> {
            BedrockTypes.VAR_INT.write(b, 2);
            BedrockTypes.POSITION_3F.write(b, Position3f.ZERO);
            b.writeBoolean(false).writeBoolean(false);
        });
        assertEquals(Dimension.END, this.user.get(ChunkTracker.class).getDimension());
        // skipBytes(1) passes the dimension type id, a VarInt small enough for one byte, to reach
        // the dimension name.
        assertEquals("minecraft:the_end", Types.STRING.read(this.next(ClientboundPackets26_3.RESPAWN).skipBytes(1))); // After the End's type id
    }

    /**
     * Packets sent before the ping is answered are held, so the Java LOGIN must come out first;
     * the held difficulty change follows only after release, and the spawn status then brings the
     * player's position.
     */
    @Test
    void javaLoginComesFirstWithThePlayerItsDimensionAndGameMode() {
        this.startGame(1, false);
        // Sent before release, so it must not come out ahead of LOGIN.
        this.clientbound(ClientboundBedrockPackets.SET_DIFFICULTY, b -> BedrockTypes.VAR_INT.write(b, 3)); // Held
        final UserConnection.Packet first = this.user.pollClientbound();
        assertEquals(ClientboundPackets26_3.LOGIN, first.type());
        final ByteBuf login = Unpooled.wrappedBuffer(first.data());
        // Entity id 9 is the second id startGame writes.
        assertEquals(9, login.readInt());
        // skipBytes(1) passes the hardcore flag ahead of the dimension names.
        Types.STRING_ARRAY.read(login.skipBytes(1));
        login.skipBytes(3 + 3); // Max players, distances, flags
        assertEquals(3, Types.VAR_INT.readPrimitive(login)); // minecraft:the_nether's dimension type
        assertEquals("minecraft:the_nether", Types.STRING.read(login));
        // Long.BYTES skips the hashed seed before the game mode byte.
        assertEquals(0, login.skipBytes(Long.BYTES).readByte()); // Survival
        this.release();
        // next discards anything queued ahead of the difficulty change.
        this.next(ClientboundPackets26_3.CHANGE_DIFFICULTY);
        this.clientbound(ClientboundBedrockPackets.PLAY_STATUS, b -> b.writeInt(3)); // Spawned
        this.next(ClientboundPackets26_3.PLAYER_POSITION); // Where the game started it
    }

    /**
     * With hashed ids on, the chunk palette carries hash values; the state tracked at CHEST_AT
     * must resolve to the tag chest and back to the same CHEST hash, then to barrel once a block
     * update sends the BARREL hash.
     */
    @Test
    void hashedChunkBlocksNameTheContainerUntilUpdated() {
        // True makes palette entries and update ids read as hashes rather than runtime ids.
        this.startGame(0, true);
        this.release();
        this.chunk(AIR, CHEST, FENCE, STONE);
        final BlockStateRewriter blocks = this.user.get(BlockStateRewriter.class);
        assertEquals("chest", blocks.tag(this.user.get(ChunkTracker.class).getBlockState(CHEST_AT)));
        assertEquals(CHEST, blocks.networkId(this.user.get(ChunkTracker.class).getBlockState(CHEST_AT))); // As block use names it

        this.updateBlock(CHEST_AT, BARREL);
        assertEquals("barrel", blocks.tag(this.user.get(ChunkTracker.class).getBlockState(CHEST_AT)));
    }

    /**
     * A custom block with a two-value byte property and a crafting table component is registered
     * by the game start; its lit 1 state must get a runtime id whose components equal the
     * definition's.
     */
    @Test
    void customBlockStatesJoinThePaletteWithTheirComponents() {
        final CompoundTag property = new CompoundTag();
        property.putString("name", "custom:lit");
        property.put("enum", new ListTag<>(List.of(new ByteTag((byte) 0), new ByteTag((byte) 1))));
        final CompoundTag components = new CompoundTag();
        components.put("minecraft:crafting_table", new CompoundTag());
        final CompoundTag definition = new CompoundTag();
        definition.put("properties", new ListTag<>(List.of(property)));
        definition.put("components", components);
        this.startGame(0, false, new BlockProperties("custom:table", definition));

        final BlockStateRewriter blocks = this.user.get(BlockStateRewriter.class);
        final CompoundTag lit = new CompoundTag();
        lit.putString("name", "custom:table");
        final CompoundTag states = new CompoundTag();
        states.putByte("custom:lit", (byte) 1);
        lit.put("states", states);
        // The state is found by its NBT name and states, the lit 1 variant.
        final int runtimeId = blocks.serializedBlock(lit).runtimeId();
        assertEquals(components, blocks.blockComponents(runtimeId));
        // The lit 0 variant of the same block sits just before lit 1.
        assertEquals("custom:table", blocks.state(runtimeId - 1).namespacedIdentifier());
        assertEquals("minecraft:polished_tuff", blocks.state(runtimeId + 1).namespacedIdentifier()); // The next name by its hash
    }

    /**
     * The fence at x 1 lies between the chest at x 0 and stone at x 2 and must connect only east
     * to the stone; once the stone becomes air, a second block update must turn the fence's east
     * side off.
     */
    @Test
    void javaFenceConnectsToTheFullBlockBesideIt() {
        this.startGame(0, false);
        this.release();
        this.chunk(this.runtimeId("minecraft:air"), this.runtimeId("minecraft:chest[minecraft:cardinal_direction=north]"),
                this.runtimeId("minecraft:oak_fence"), this.runtimeId("minecraft:stone"));
        final ByteBuf chunk = this.next(ClientboundPackets26_3.LEVEL_CHUNK_WITH_LIGHT);
        // Two int chunk coordinates and one byte, an empty heightmap count.
        chunk.skipBytes(2 * Integer.BYTES + 1); // Position, no heightmaps
        final ByteBuf sections = Unpooled.wrappedBuffer(Types.BYTE_ARRAY_PRIMITIVE.read(chunk));
        // Java sections from y -64 to 63 are eight; each empty one is six bytes: a short block
        // count, a bits byte and one-byte value for states, and the same pair for biomes.
        sections.skipBytes(8 * 6); // The eight empty sections below y 64: no blocks, one state, one biome
        // Three non-air blocks: chest, fence and stone.
        assertEquals(3, sections.readShort());
        assertEquals(4, sections.readUnsignedByte());
        final List<Integer> palette = new ArrayList<>();
        for (int i = Types.VAR_INT.readPrimitive(sections); i > 0; i--) palette.add(Types.VAR_INT.readPrimitive(sections));
        // East is true because the stone at x 2 is east of the fence; the chest to the west does
        // not connect.
        assertTrue(palette.contains(javaId("minecraft:oak_fence[east=true,north=false,south=false,west=false,waterlogged=false]")));

        this.updateBlock(new BlockPosition(2, 64, 0), this.runtimeId("minecraft:air"));
        // The first BLOCK_UPDATE is the air at x 2; the second is the neighbouring fence,
        // recomputed.
        this.next(ClientboundPackets26_3.BLOCK_UPDATE);
        final ByteBuf fence = this.next(ClientboundPackets26_3.BLOCK_UPDATE);
        assertEquals(new BlockPosition(1, 64, 0), Types.BLOCK_POSITION1_14.read(fence));
        assertEquals(javaId("minecraft:oak_fence[east=false,north=false,south=false,west=false,waterlogged=false]"), Types.VAR_INT.readPrimitive(fence));
    }

    /**
     * A chest placed at 5 64 5, away from the stone row at x 0 to 2, has no chest beside it and
     * must become a single Java chest.
     */
    @Test
    void loneChestIsASingleJavaChest() {
        this.startGame(0, false);
        this.release();
        this.chunk(this.runtimeId("minecraft:air"), this.runtimeId("minecraft:stone"), this.runtimeId("minecraft:stone"), this.runtimeId("minecraft:stone"));
        this.updateBlock(new BlockPosition(5, 64, 5), this.runtimeId("minecraft:chest[minecraft:cardinal_direction=north]"));

        final ByteBuf chest = this.next(ClientboundPackets26_3.BLOCK_UPDATE);
        assertEquals(new BlockPosition(5, 64, 5), Types.BLOCK_POSITION1_14.read(chest));
        assertEquals(javaId("minecraft:chest[facing=north,type=single,waterlogged=false]"), Types.VAR_INT.readPrimitive(chest));
    }

    /**
     * Moving the publisher centre ten chunks away must forget chunk 0 0, move the Java cache
     * centre and clear the tracker's copy.
     */
    @Test
    void chunksOutsideThePublisherRadiusAreForgotten() {
        this.startGame(0, false);
        this.release();
        this.chunk(this.runtimeId("minecraft:air"), this.runtimeId("minecraft:stone"), this.runtimeId("minecraft:stone"), this.runtimeId("minecraft:stone"));
        this.clientbound(ClientboundBedrockPackets.NETWORK_CHUNK_PUBLISHER_UPDATE, b -> {
            // Block x 160 is chunk x 10, since 160 / 16 = 10.
            BedrockTypes.BLOCK_POSITION.write(b, new BlockPosition(160, 64, 0));
            // With radius 32, chunk 0 0, ten chunks from the centre, must fall outside.
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 32);
            b.writeIntLE(0); // No saved chunks
        });
        final ByteBuf forget = this.next(ClientboundPackets26_3.FORGET_LEVEL_CHUNK);
        // Chunk 0 0 packs to the long 0.
        assertEquals(0L, forget.readLong());
        final ByteBuf center = this.next(ClientboundPackets26_3.SET_CHUNK_CACHE_CENTER);
        assertEquals(10, Types.VAR_INT.readPrimitive(center));
        // CHEST_AT lies in chunk 0 0, so it must no longer count as loaded.
        assertFalse(this.user.get(ChunkTracker.class).isLoaded(CHEST_AT));
    }

    @Test
    void blockIdentitiesReachTheNativeView() {
        // Registered before the game start, so identity messages can be sent from the start
        // onward.
        this.register(NativeBlockIdentifiers.CHANNEL);
        final NativeBlockView view = new NativeBlockView();
        this.startGame(0, true);
        // The first call also answers the game start's ping; the second collects what the chunk
        // produced.
        this.identities(view);
        this.chunk(AIR, CHEST, FENCE, STONE);
        this.identities(view);

        assertEquals("minecraft:oak_fence", view.block(1, 64, 0));
        // x 3 is past the three placed entries, so it holds entry 0, air.
        assertEquals("minecraft:air", view.block(3, 64, 0));
    }

    /**
     * The block identity messages sent so far go to the view; a ping is answered.
     */
    private void identities(final NativeBlockView view) {
        // Drains the whole queue and keeps every identity message, where next and payload would
        // stop at the first match and discard the rest.
        for (UserConnection.Packet packet; (packet = this.user.pollClientbound()) != null; ) {
            final ByteBuf body = Unpooled.wrappedBuffer(packet.data());
            // The ping body goes back unchanged as the pong, echoing its id.
            if (packet.type() == ClientboundPackets26_3.PING) this.user.receiveServerbound(ServerboundPackets26_3.PONG, body);
            if (packet.type() == ClientboundPackets26_3.CUSTOM_PAYLOAD && Types.STRING.read(body).equals(NativeBlockIdentifiers.CHANNEL)) {
                view.accept(NativeBlockIdentifiers.TYPE.read(body));
            }
        }
    }

    private int runtimeId(final String state) {
        // The state's position in the Bedrock state list serves as its runtime id; indexOf gives
        // -1 when absent.
        return BedrockProtocol.MAPPINGS.getBedrockBlockStates().indexOf(BlockState.fromString(state));
    }

    private static int javaId(final String state) {
        return BedrockProtocol.MAPPINGS.getJavaBlockStates().get(BlockState.fromString(state));
    }

    /**
     * A chunk at x 1 with sub-chunks by request must make the connection ask the server for them
     * in dimension 0; the reply's sub-chunk must then be tracked at world coordinates.
     */
    @Test
    void requestedSubChunksAreTracked() {
        this.startGame(0, false);
        this.release();
        this.clientbound(ClientboundBedrockPackets.LEVEL_CHUNK, b -> {
            // Chunk x 1, so its world x starts at 16.
            BedrockTypes.VAR_INT.write(b, 1);
            BedrockTypes.VAR_INT.write(b, 0);
            BedrockTypes.VAR_INT.write(b, 0);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, -1); // Every sub-chunk by request
            b.writeBoolean(false).writeBoolean(false);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0);
            BedrockTypes.BYTE_ARRAY.write(b, new byte[0]);
        });
        // The request is taken from the serverbound queue, not sent to the Java client.
        final ByteBuf request = this.nextServerbound(ServerboundBedrockPackets.SUB_CHUNK_REQUEST);
        assertEquals(0, BedrockTypes.VAR_INT.read(request));
        assertEquals(24, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));

        final byte[] payload = subChunk(this.runtimeId("minecraft:air"), this.runtimeId("minecraft:chest[minecraft:cardinal_direction=north]"),
                this.runtimeId("minecraft:oak_fence"), this.runtimeId("minecraft:stone"));
        this.clientbound(ClientboundBedrockPackets.SUB_CHUNK, b -> {
            b.writeBoolean(false);
            BedrockTypes.VAR_INT.write(b, 0);
            // Sub-chunk position: chunk x 1, section y 4, z 0.
            b.writeIntLE(1).writeIntLE(4).writeIntLE(0);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1);
            b.writeZero(3).writeByte(1).writeBoolean(true); // Offset, success, payload
            BedrockTypes.BYTE_ARRAY.write(b, payload);
            b.writeZero(2 + 2 + 1); // No height maps, no blob
        });
        // World x 17 is local x 1 of chunk 1, where palette entry 2, the fence, sits.
        assertEquals(this.runtimeId("minecraft:oak_fence"), this.user.get(ChunkTracker.class).getBlockState(new BlockPosition(17, 64, 0)));
    }

    /**
     * One version 9 sub-chunk at section y 4, two bits a block: palette entries 1 to 3 at x 0 to 2
     * of y 64, the rest entry 0.
     */
    private static byte[] subChunk(final int... palette) {
        final ByteBuf sub = Unpooled.buffer();
        // Version 9, one storage layer, section y 4, then the bits per block, 2, shifted left one
        // with the low bit set.
        sub.writeByte(9).writeByte(1).writeByte(4).writeByte(2 << 1 | 1);
        // 256 little-endian words of sixteen two-bit indices cover 4096 blocks; with block index x
        // * 256 + z * 16 + y, words 0, 16 and 32 start x 0, 1 and 2, and values 1, 2, 3 set only
        // local y 0, which in section 4 is y 64.
        for (int word = 0; word < 256; word++) sub.writeIntLE(word == 0 ? 1 : word == 16 ? 2 : word == 32 ? 3 : 0);
        // Palette length, then each entry as a VarInt.
        BedrockTypes.VAR_INT.write(sub, palette.length);
        for (final int id : palette) BedrockTypes.VAR_INT.write(sub, id);
        // Copies exactly the written bytes into the returned array.
        final byte[] payload = new byte[sub.readableBytes()];
        sub.readBytes(payload);
        return payload;
    }

    /**
     * The sub-chunk of subChunk in chunk 0 0.
     */
    private void chunk(final int... palette) {
        // Built before the packet so the lambda only writes bytes.
        final byte[] payload = subChunk(palette);
        this.clientbound(ClientboundBedrockPackets.LEVEL_CHUNK, b -> {
            // Chunk x 0, z 0.
            BedrockTypes.VAR_INT.write(b, 0);
            BedrockTypes.VAR_INT.write(b, 0);
            BedrockTypes.VAR_INT.write(b, 0); // Overworld
            // One sub-chunk, which must match the single one subChunk builds.
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1);
            b.writeBoolean(false).writeBoolean(false); // No highest sub-chunk, not cached
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0);
            BedrockTypes.BYTE_ARRAY.write(b, payload);
        });
    }

    private void updateBlock(final BlockPosition position, final int networkId) {
        this.clientbound(ClientboundBedrockPackets.UPDATE_BLOCK, b -> {
            // Position and id are the only parts that vary; the trailing 3 and 0 are the same for
            // every call.
            BedrockTypes.BLOCK_POSITION.write(b, position);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, networkId);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 3);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0);
        });
    }

    /**
     * The Java client answers the game start's ping, which releases the held world packets.
     */
    private void release() {
        // next discards everything queued ahead of the ping.
        final int ping = this.next(ClientboundPackets26_3.PING).readInt();
        final ByteBuf pong = Unpooled.buffer().writeInt(ping);
        // Echoing the ping's id as the pong is what releases the held world packets.
        this.user.receiveServerbound(ServerboundPackets26_3.PONG, pong);
    }

    private void register(final String channel) {
        final ByteBuf buffer = Unpooled.buffer();
        Types.STRING.write(buffer, "minecraft:register");
        // A single channel name, so no NUL separator is needed.
        buffer.writeBytes(channel.getBytes(StandardCharsets.UTF_8));
        this.user.receiveServerbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, buffer);
    }

    /**
     * Every field the parser reads is written in order; zero runs fill the fixed-width fields the
     * tests leave at zero, and their byte counts must match the field widths, or the dimension,
     * custom blocks and hashed flag would be read from the wrong offsets.
     */
    private void startGame(final int dimension, final boolean hashedBlockIds, final BlockProperties... blocks) {
        this.clientbound(ClientboundBedrockPackets.START_GAME, b -> {
            // Two player ids, 8 and then 9; the Java login's entity id must come out as the
            // second.
            BedrockTypes.VAR_LONG.write(b, 8L);
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 9L);
            b.writeZero(1 + 4 * 5 + 8 + 2); // Player game type, position, rotation, seed, biome type
            BedrockTypes.STRING.write(b, "");
            // Dimensions 0, 1 and 2 are the Overworld, Nether and End in these tests.
            BedrockTypes.VAR_INT.write(b, dimension);
            b.writeZero(2 + 1 + 1 + 3 + 1 + 1 + 2 + 1 + 1 + 1); // Generator to education features
            BedrockTypes.STRING.write(b, "");
            b.writeZero(8 + 3 + 2 + 2); // Rain, lightning, flags, broadcast modes, commands and packs
            BedrockTypes.GAME_RULE_ARRAY.write(b, new GameRule[0]);
            b.writeZero(4 + 1 + 2 + 1 + 4 + 9 + 1); // Experiments, toggled, bonus chest, map, permission, tick range, flags, emote chat
            BedrockTypes.STRING.write(b, "1.21.0");
            b.writeZero(8 + 1); // World size, new nether
            for (int i = 0; i < 2; i++) BedrockTypes.STRING.write(b, "");
            b.writeZero(1 + 1 + 1 + 1 + 1); // Experimental gameplay, chat restriction, interactions, editor policy, anonymous drops
            for (int i = 0; i < 3; i++) BedrockTypes.STRING.write(b, "");
            b.writeZero(1 + 1 + 1 + 8 + 1); // Trial, rewind, block breaking, tick, enchantment seed
            // Custom block definitions, empty unless a test passes some.
            BedrockTypes.array(BedrockTypes.BLOCK_PROPERTIES, BlockProperties[]::new).write(b, blocks);
            BedrockTypes.STRING.write(b, "");
            b.writeBoolean(false); // Inventory
            BedrockTypes.STRING.write(b, ""); // Engine
            BedrockTypes.TAG.write(b, new CompoundTag());
            b.writeZero(8 + 16 + 1); // Checksum, world template, client-side generation
            // Whether chunk palettes and block updates carry hashes instead of runtime ids.
            b.writeBoolean(hashedBlockIds);
            b.writeZero(1 + 1 + 4); // Sound, no join info, four identifiers
        });
    }

}

/*
 * Translates the Bedrock game session for a Java client. START_GAME fills the session, rule and
 * block-state storages, sends the Java login, creates the client player and holds world packets
 * until the client catches up. The PLAY_STATUS spawn status then marks fog, input and actors as
 * joined and pushes their snapshots. The game type, ability, dimension, death, respawn and player
 * list packets keep the client player and PlayerListStorage current and emit the matching Java
 * packets. Every handled packet is cancelled and rebuilt, and Java pongs drive PacketSyncStorage,
 * which runs callbacks queued by syncWithClient such as the one that ends a dimension change.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.draberia.viabedrock.api.chunk.blockstate.VanillaBlockStates;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.util.RegistryUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.Difficulty;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;
import net.draberia.viabedrock.protocol.data.generated.java.RegistryKeys;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.provider.EmoteProvider;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.GameTypeRewriter;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.FogStorage;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryOptionsStorage;
import net.draberia.viabedrock.protocol.storage.PacketSyncStorage;
import net.draberia.viabedrock.protocol.storage.PlayerInputStorage;
import net.draberia.viabedrock.protocol.storage.PlayerListStorage;
import net.draberia.viabedrock.protocol.storage.PlayerModeStorage;
import net.draberia.viabedrock.protocol.storage.WorldPacketBuffer;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The game session: its start, the join, game types and the player list, and the Java pongs that
 * release held world packets.
 */
public final class GamePackets {

    /** Bedrock's PlayStatus values for "logged in" and "the player has spawned". */
    private static final int LOGIN_SUCCESS = 0;
    private static final int PLAYER_SPAWN = 3;
    /**
     * The PlayerList action that adds entries; the handler treats every other action value as a
     * removal.
     */
    private static final int PLAYER_LIST_ADD = 1;
    /** Bedrock's Respawn state for "the server is ready to spawn the player". */
    private static final short RESPAWN_READY = 1;
    /** Bedrock's Respawn state for "the client is ready to spawn", and Java's respawn request. */
    private static final short RESPAWN_CLIENT_READY = 2;
    /**
     * Java's ClientCommand action for "perform respawn"; the handler drops any other action, such
     * as a statistics request.
     */
    private static final int JAVA_PERFORM_RESPAWN = 0;
    /** The UPDATE_GAME_MODE bit of Java's player info actions. */
    private static final byte JAVA_UPDATE_GAME_MODE = 1 << 2;
    /** The Java dimension of each Bedrock one (overworld, nether, End), also its dimension type, and its sea level. */
    private static final String[] JAVA_DIMENSIONS = {"minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"};
    /**
     * Indexed by the same Bedrock dimension number as JAVA_DIMENSIONS, so that number must be 0, 1
     * or 2 for both arrays.
     */
    private static final int[] JAVA_SEA_LEVELS = {63, 32, 0};
    /** Bedrock's flat world generator. */
    private static final int FLAT_GENERATOR = 2;
    /** Java's respawn flags for a dimension change: the attributes and entity data are kept. */
    private static final byte JAVA_KEEP_ALL_DATA = 3;

    /**
     * Wires every handler of this class onto the protocol; all of them cancel the original packet
     * and emit their own.
     */
    public static void register(final BedrockProtocol protocol) {
        // The login success settles the identity, a refusal ends the connection; the spawn status
        // marks the join.
        protocol.registerClientbound(ClientboundBedrockPackets.PLAY_STATUS, null, wrapper -> {
            // PlayStatus carries its status as a big-endian int, not a var-int.
            final int status = wrapper.read(Types.INT);
            // A login success is consumed here and does not reach the spawn branch, because the
            // check at the end of this block returns for any status other than the spawn status.
            if (status == LOGIN_SUCCESS) {
                wrapper.cancel();
                LoginPackets.loggedIn(wrapper.user());
            }
            // Any status other than 0 or 3 is a refusal, for example status 1 calls refused(user,
            // 1) and nothing else runs.
            if (status != LOGIN_SUCCESS && status != PLAYER_SPAWN) {
                wrapper.cancel();
                LoginPackets.refused(wrapper.user(), status);
                return;
            }
            if (status != PLAYER_SPAWN) return;
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final FogStorage fog = user.get(FogStorage.class);
            final PlayerInputStorage input = user.get(PlayerInputStorage.class);
            final InventoryOptionsStorage options = user.get(InventoryOptionsStorage.class);
            // The joined marks are set before the snapshots below are sent, so those snapshots are
            // sent as from a joined session.
            fog.markJoined();
            input.markJoined();
            user.get(EntityTracker.class).setNativeActorsJoined(true);
            final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
            // The player is null when no START_GAME has created it yet; the joined marks and
            // snapshots still go out.
            if (player != null) {
                // The player is in the world where the server put it; the server is told the client
                // is ready.
                player.setInitiallySpawned(true);
                // Moves the Java client to the last position the server gave, with zero velocity
                // and a fresh teleport id; no position means no teleport.
                if (player.position() != null) PlayerPackets.sendJavaPosition(user, player, player.nextTeleportId(), player.position(), Position3f.ZERO, 0);
                final PacketWrapper initialized = PacketWrapper.create(ServerboundBedrockPackets.SET_LOCAL_PLAYER_AS_INITIALIZED, user);
                initialized.write(BedrockTypes.UNSIGNED_VAR_LONG, player.runtimeId());
                initialized.sendToServer(BedrockProtocol.class);
            }
            // Flight, fog, input, inventory options, game rules and mode are all pushed only once
            // the player has spawned.
            PlayerPackets.sendFlightMovement(user);
            fog.sendSnapshot();
            input.sendSnapshot();
            options.sendJavaSettings(user);
            options.sendNativeSnapshot(user);
            PlayPackets.sendJavaGameRuleValues(user);
            sendPlayerMode(user, false, 0L);
        });
        // The largest handler lives in its own method; it must run before the spawn status for the
        // client player to exist.
        protocol.registerClientbound(ClientboundBedrockPackets.START_GAME, null, GamePackets::startGame);
        protocol.registerClientbound(ClientboundBedrockPackets.SET_PLAYER_GAME_TYPE, null, wrapper -> {
            wrapper.cancel();
            final ClientPlayerEntity player = wrapper.user().get(EntityTracker.class).getClientPlayer();
            // An unknown game type value falls back to GameType.Default, which defers to the level
            // game type.
            player.setGameType(GameType.getByValue(wrapper.read(BedrockTypes.VAR_INT), GameType.Default));
            sendPlayerMode(wrapper.user(), true, 0L);
        });
        // Game type, player unique id, input tick.
        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_PLAYER_GAME_TYPE, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            // An unknown value falls back to Default here as well.
            final GameType gameType = GameType.getByValue(wrapper.read(BedrockTypes.VAR_INT), GameType.Default);
            final long uniqueId = wrapper.read(BedrockTypes.VAR_LONG);
            final long tick = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
            // The update is the client player's own when its unique id matches; the tick goes with
            // its mode state.
            if (player != null && player.uniqueId() == uniqueId) {
                player.setGameType(gameType);
                sendPlayerMode(user, true, tick);
                return;
            }
            final PlayerListStorage players = user.get(PlayerListStorage.class);
            final var entry = players.getPlayer(uniqueId);
            // Updates for a unique id that is not in the player list are dropped.
            if (entry == null) return;
            players.setGameType(entry.key(), uniqueId, gameType);
            // The Java mode is derived from the player's own type and the level type, and sent for
            // that one UUID.
            sendJavaGameModes(user, Map.of(entry.key(), players.getJavaGameMode(entry.key(), user.get(GameSessionStorage.class).getLevelGameType())));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SET_DEFAULT_GAME_TYPE, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final GameSessionStorage session = user.get(GameSessionStorage.class);
            // The old level type is kept so the storage can list only the players whose effective
            // mode changes.
            final GameType previous = session.getLevelGameType();
            // Unlike the per-player game types, an unknown level game type falls back to Survival.
            session.setLevelGameType(GameType.getByValue(wrapper.read(BedrockTypes.VAR_INT), GameType.Survival));
            sendJavaGameModes(user, user.get(PlayerListStorage.class).getGameModeUpdates(previous, session.getLevelGameType()));
            sendPlayerMode(user, true, 0L);
        });
        // The abilities of a player; the client player's are kept and its mode follows them.
        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_ABILITIES, null, wrapper -> {
            wrapper.cancel();
            final PlayerAbilities abilities = wrapper.read(BedrockTypes.ABILITIES);
            final ClientPlayerEntity player = wrapper.user().get(EntityTracker.class).getClientPlayer();
            // Abilities of any player other than the client player are dropped.
            if (player == null || player.uniqueId() != abilities.uniqueEntityId()) return;
            player.setAbilities(abilities);
            sendPlayerMode(wrapper.user(), false, 0L);
            PlayerPackets.sendFlightMovement(wrapper.user());
        });
        // Dimension, position, respawn, loading screen; the change lasts until the Java client
        // has handled what came before it.
        protocol.registerClientbound(ClientboundBedrockPackets.CHANGE_DIMENSION, null, wrapper -> {
            wrapper.cancel();
            // The dimension number also indexes JAVA_DIMENSIONS and JAVA_SEA_LEVELS in
            // writeSpawnInfo.
            final int dimension = wrapper.read(BedrockTypes.VAR_INT);
            ChunkPackets.changeDimension(wrapper.user(), dimension);
            final ClientPlayerEntity player = wrapper.user().get(EntityTracker.class).getClientPlayer();
            if (player == null) return;
            // The Java respawn uses the client player's current Java game mode.
            final PacketWrapper respawn = PacketWrapper.create(ClientboundPackets26_3.RESPAWN, wrapper.user());
            writeSpawnInfo(respawn, wrapper.user().get(GameSessionStorage.class), dimension, player.javaGameMode());
            respawn.write(Types.BYTE, JAVA_KEEP_ALL_DATA);
            respawn.send(BedrockProtocol.class);
            // Each change gets its own info object, so the callback below compares by identity.
            final ClientPlayerEntity.DimensionChangeInfo change = new ClientPlayerEntity.DimensionChangeInfo(dimension);
            player.setDimensionChangeInfo(change);
            // Runs once the Java client has answered the sync ping; if a later change replaced
            // this one meanwhile (change A, then B, then A's callback), B is left in place.
            wrapper.user().get(PacketSyncStorage.class).syncWithClient(() -> {
                if (player.dimensionChangeInfo() == change) player.setDimensionChangeInfo(null);
            });
        });
        // The cause of the client player's death: it stays dead until the server is ready to
        // spawn it again, and the Java client is told of the death with its translated cause.
        protocol.registerClientbound(ClientboundBedrockPackets.DEATH_INFO, null, wrapper -> {
            wrapper.cancel();
            final ClientPlayerEntity player = wrapper.user().get(EntityTracker.class).getClientPlayer();
            // The cause string is used unchanged as the Java translation key.
            final String cause = wrapper.read(BedrockTypes.STRING);
            final ListTag<StringTag> parameters = new ListTag<>(StringTag.class);
            // Each parameter becomes a plain string in the "with" list of that translation.
            for (final String parameter : wrapper.read(BedrockTypes.STRING_ARRAY)) parameters.add(new StringTag(parameter));
            if (player == null) return;
            // The dead flag gates the Bedrock RESPAWN handler below, which ignores a living
            // player.
            player.setDead(true);
            final CompoundTag message = new CompoundTag();
            message.putString("translate", cause);
            message.put("with", parameters);
            final PacketWrapper kill = PacketWrapper.create(ClientboundPackets26_3.PLAYER_COMBAT_KILL, wrapper.user());
            // The kill message targets the player's Java entity id, which startGame set from the
            // truncated runtime id.
            kill.write(Types.VAR_INT, player.javaId());
            kill.write(Types.TAG, message);
            kill.send(BedrockProtocol.class);
        });
        // The Java respawn request tells the server the client is ready to spawn.
        protocol.registerServerbound(ServerboundPackets26_3.CLIENT_COMMAND, null, wrapper -> {
            wrapper.cancel();
            final ClientPlayerEntity player = wrapper.user().get(EntityTracker.class).getClientPlayer();
            // The action is read before the player check, so the Java packet is fully consumed
            // either way.
            if (wrapper.read(Types.VAR_INT) != JAVA_PERFORM_RESPAWN || player == null) return;
            final PacketWrapper respawn = PacketWrapper.create(ServerboundBedrockPackets.RESPAWN, wrapper.user());
            // Without a known position the request reports the origin.
            respawn.write(BedrockTypes.POSITION_3F, player.position() != null ? player.position() : Position3f.ZERO);
            respawn.write(Types.UNSIGNED_BYTE, RESPAWN_CLIENT_READY);
            respawn.write(BedrockTypes.UNSIGNED_VAR_LONG, player.runtimeId());
            respawn.sendToServer(BedrockProtocol.class);
        });
        // Position, state, runtime id.
        // A dead player the server is ready to spawn again gets the Java respawn in its dimension,
        // at the position the server names.
        protocol.registerClientbound(ClientboundBedrockPackets.RESPAWN, null, wrapper -> {
            wrapper.cancel();
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            // Only state 1 (server ready) counts; states 0 and 2 are ignored here.
            final short state = wrapper.read(Types.UNSIGNED_BYTE);
            final ClientPlayerEntity player = wrapper.user().get(EntityTracker.class).getClientPlayer();
            // A respawn for a player that is not dead is ignored, so only one Java respawn follows
            // each death.
            if (player == null || state != RESPAWN_READY || !player.isDead()) return;
            player.setDead(false);
            // With no tracked dimension the respawn goes to dimension 0, the overworld.
            final Dimension dimension = wrapper.user().get(ChunkTracker.class).getDimension();
            final PacketWrapper respawn = PacketWrapper.create(ClientboundPackets26_3.RESPAWN, wrapper.user());
            writeSpawnInfo(respawn, wrapper.user().get(GameSessionStorage.class), dimension == null ? 0 : dimension.ordinal(), player.javaGameMode());
            respawn.write(Types.BYTE, (byte) 0); // Keep no data
            respawn.send(BedrockProtocol.class);
            // The position comes from this packet, with zero velocity, after the Java respawn.
            PlayerPackets.sendJavaPosition(wrapper.user(), player, player.nextTeleportId(), position, Position3f.ZERO, 0);
        });
        // Entries, at most their count, each with its action (1 adds) and the action again as a
        // legacy byte, then the uuid; an addition lists unique id, name, xuid, platform chat id,
        // build platform, skin, teacher, host, sub-client and colour.
        protocol.registerClientbound(ClientboundBedrockPackets.PLAYER_LIST, null, wrapper -> {
            wrapper.cancel();
            final PlayerListStorage players = wrapper.user().get(PlayerListStorage.class);
            // The count bounds the loop, but the entries are read from the rest of the packet.
            final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            // The rest of the packet becomes a standalone buffer so the Bedrock types can read it
            // directly.
            final ByteBuf entries = Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES));
            // The loop also stops when the buffer runs out, so a count larger than the entries
            // present ends early.
            for (int i = 0; i < count && entries.isReadable(); i++) {
                // Only action 1 adds; any other value removes the entry with the UUID that
                // follows.
                final boolean add = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(entries) == PLAYER_LIST_ADD;
                entries.readByte(); // Legacy action
                final UUID uuid = BedrockTypes.UUID.read(entries);
                if (!add) {
                    players.removePlayer(uuid);
                    continue;
                }
                final long uniqueId = BedrockTypes.VAR_LONG.read(entries);
                // The name is stored with the UUID and unique id; the UPDATE_PLAYER_GAME_TYPE
                // handler later finds the entry by that unique id.
                players.addPlayer(uuid, uniqueId, BedrockTypes.STRING.read(entries));
                BedrockTypes.STRING.read(entries); // Xuid
                BedrockTypes.STRING.read(entries); // Platform chat id
                entries.readIntLE(); // Build platform
                // The skin is sent out immediately for the UUID and is not stored here.
                EntityPackets.sendSkin(wrapper.user(), uuid, BedrockTypes.SKIN.read(entries));
                entries.skipBytes(3); // Teacher, host and sub-client
                // The colour is read as a big-endian int and discarded.
                entries.readInt(); // Colour
            }
        });
        // A pong answers a sync ping of this translator; Bedrock has no pong to forward.
        protocol.registerServerbound(ServerboundPackets26_3.PONG, null, wrapper -> {
            wrapper.cancel();
            // The int is the sync ping's id; PacketSyncStorage matches it to run the callbacks
            // queued before that ping.
            wrapper.user().get(PacketSyncStorage.class).handlePong(wrapper.read(Types.INT));
        });
    }

    /**
     * Reads the session settings the storages use (player, level game type, difficulty, rules,
     * block definitions, authoritative inventory and block breaking, emote chat, the Java spawn's
     * seed and flatness), sends the Java client its join, offers the custom blocks' Java pack, and holds the world packets that follow until the Java client has
     * caught up.
     */
    private static void startGame(final PacketWrapper wrapper) {
        // The fields below are read strictly in wire order; every skipped field is still read so
        // the ones after it line up.
        wrapper.cancel();
        final UserConnection user = wrapper.user();
        final GameSessionStorage session = user.get(GameSessionStorage.class);
        // The unique id identifies the client player in later game type and ability packets, the
        // runtime id in serverbound packets.
        final long uniqueId = wrapper.read(BedrockTypes.VAR_LONG);
        final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
        // The player's own game type, Default on unknown values, so it can defer to the level
        // type.
        final GameType playerGameType = GameType.getByValue(wrapper.read(BedrockTypes.VAR_INT), GameType.Default);
        final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
        wrapper.read(BedrockTypes.FLOAT_LE); // Pitch
        wrapper.read(BedrockTypes.FLOAT_LE); // Yaw
        // Kept only to derive Java's hashed seed below.
        final long seed = wrapper.read(BedrockTypes.LONG_LE);
        wrapper.read(BedrockTypes.UNSIGNED_SHORT_LE); // Biome type
        wrapper.read(BedrockTypes.STRING); // Biome name
        // The starting dimension, 0 to 2, which indexes the Java dimension and sea level arrays.
        final int dimension = wrapper.read(BedrockTypes.VAR_INT);
        // Generator 2 marks a flat world, both for Java's spawn info and for
        // ChunkPackets.startWorld.
        final int generator = wrapper.read(BedrockTypes.VAR_INT);
        session.setLevelGameType(GameType.getByValue(wrapper.read(BedrockTypes.VAR_INT), GameType.Survival));
        wrapper.read(Types.BOOLEAN); // Hardcore
        // An unknown difficulty is stored as Difficulty.Unknown.
        session.setDifficulty(Difficulty.getByValue(wrapper.read(BedrockTypes.VAR_INT), Difficulty.Unknown));
        wrapper.read(BedrockTypes.BLOCK_POSITION); // Spawn
        wrapper.read(Types.BOOLEAN); // Achievements disabled
        wrapper.read(BedrockTypes.VAR_INT); // Editor world type
        wrapper.read(Types.BOOLEAN); // Created in editor
        wrapper.read(Types.BOOLEAN); // Exported from editor
        wrapper.read(BedrockTypes.VAR_INT); // Day cycle stop time
        wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); // Education offer
        wrapper.read(Types.BOOLEAN); // Education features
        wrapper.read(BedrockTypes.STRING); // Education product id
        wrapper.read(BedrockTypes.FLOAT_LE); // Rain level
        wrapper.read(BedrockTypes.FLOAT_LE); // Lightning level
        wrapper.read(Types.BOOLEAN); // Confirmed platform locked content
        wrapper.read(Types.BOOLEAN); // Multiplayer game
        wrapper.read(Types.BOOLEAN); // Broadcast to LAN
        wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); // Xbox Live broadcast mode
        wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); // Platform broadcast mode
        wrapper.read(Types.BOOLEAN); // Commands enabled
        wrapper.read(Types.BOOLEAN); // Texture packs required
        // The game rules go to their storage now; the spawn status later sends their Java values.
        user.get(GameRulesStorage.class).updateGameRules(wrapper.read(BedrockTypes.GAME_RULE_ARRAY));
        // The experiment count is a little-endian int, followed by that many name and flag pairs.
        for (int i = 0, count = wrapper.read(BedrockTypes.INT_LE); i < count; i++) {
            wrapper.read(BedrockTypes.STRING); // Experiment
            wrapper.read(Types.BOOLEAN); // Enabled
        }
        wrapper.read(Types.BOOLEAN); // Experiments previously toggled
        wrapper.read(Types.BOOLEAN); // Bonus chest
        wrapper.read(Types.BOOLEAN); // Start with map
        wrapper.read(Types.UNSIGNED_BYTE); // Permission level
        // The only chunk radius known yet, reused for Java's view and simulation distances.
        final int tickRange = wrapper.read(BedrockTypes.INT_LE); // Chunk tick range
        for (int i = 0; i < 9; i++) wrapper.read(Types.BOOLEAN); // Template, pack lock, gamertag, villager, persona and skin flags
        session.setEmoteChatMuted(wrapper.read(Types.BOOLEAN));
        // Passed on to ChunkPackets.startWorld with the dimension and generator.
        final String baseGameVersion = wrapper.read(BedrockTypes.STRING);
        wrapper.read(BedrockTypes.INT_LE); // Limited world width
        wrapper.read(BedrockTypes.INT_LE); // Limited world depth
        wrapper.read(Types.BOOLEAN); // New nether
        wrapper.read(BedrockTypes.STRING); // Education button name
        wrapper.read(BedrockTypes.STRING); // Education link
        wrapper.read(Types.BOOLEAN); // Forced experimental gameplay
        wrapper.read(Types.BYTE); // Chat restriction level
        wrapper.read(Types.BOOLEAN); // Player interactions disabled
        wrapper.read(BedrockTypes.VAR_INT); // Editor connection policy
        wrapper.read(Types.BOOLEAN); // Anonymous block drops in editor worlds
        wrapper.read(BedrockTypes.STRING); // Level id
        wrapper.read(BedrockTypes.STRING); // Level name
        wrapper.read(BedrockTypes.STRING); // Premium world template id
        wrapper.read(Types.BOOLEAN); // Trial
        // Any history size above 0 enables vehicle prediction reporting for the client player.
        final boolean rewind = wrapper.read(BedrockTypes.VAR_INT) > 0; // Rewind history size
        session.setBlockBreakingServerAuthoritative(wrapper.read(Types.BOOLEAN));
        wrapper.read(BedrockTypes.LONG_LE); // Current tick
        wrapper.read(BedrockTypes.VAR_INT); // Enchantment seed
        // The server's custom block definitions, which reshape the block palette and may need a
        // Java pack.
        final BlockProperties[] blocks = wrapper.read(BedrockTypes.array(BedrockTypes.BLOCK_PROPERTIES, BlockProperties[]::new));
        wrapper.read(BedrockTypes.STRING); // Multiplayer correlation id
        session.setInventoryServerAuthoritative(wrapper.read(Types.BOOLEAN));
        // Engine, player properties, block palette checksum, world template id, client-side
        // generation, whether block network ids are hashes, then sound and join information and
        // the server, scenario, world and owner identifiers; a start that ends before them has
        // runtime ids.
        final ByteBuf rest = Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES));
        // After the engine string and player property tag, 25 bytes are skipped: 8 for the palette
        // checksum, 16 for the world template id and 1 for client-side generation.
        if (rest.isReadable()) {
            BedrockTypes.STRING.read(rest);
            BedrockTypes.TAG.read(rest);
            rest.skipBytes(Long.BYTES + 2 * Long.BYTES + 1);
        }
        // The next boolean tells whether block network ids are hashes; with no bytes left it stays
        // false and runtime ids are used.
        final boolean hashedBlockIds = rest.isReadable() && rest.readBoolean();

        // The vanilla palette, less the blocks the server defines anew, with the custom blocks.
        user.put(new BlockStateRewriter(BlockStateRewriter.serverPalette(VanillaBlockStates.forServer(BedrockProtocol.MAPPINGS.getBedrockBlockStates(), blocks,
                Arrays.stream(blocks).map(BlockProperties::name).collect(Collectors.toSet())), blocks), blocks, hashedBlockIds));
        // The Java client joins first, as its player in the dimension with its game mode; the
        // chunk tick range is the only chunk radius known yet, for both distances.
        session.setHashedSeed(hashedSeed(seed));
        // For example generator 2 gives a flat Java world, any other value a normal one.
        session.setFlatWorld(generator == FLAT_GENERATOR);
        final PacketWrapper login = PacketWrapper.create(ClientboundPackets26_3.LOGIN, user);
        // The runtime id is truncated to an int as the Java entity id, the same value the client
        // player gets as its Java id.
        login.write(Types.INT, (int) runtimeId);
        login.write(Types.BOOLEAN, false); // Hardcore
        // All three Java dimensions are always listed, whichever one the player starts in.
        login.write(Types.STRING_ARRAY, JAVA_DIMENSIONS);
        login.write(Types.VAR_INT, 0); // Max players
        login.write(Types.VAR_INT, tickRange); // View distance
        login.write(Types.VAR_INT, tickRange); // Simulation distance
        login.write(Types.BOOLEAN, false); // Reduced debug info
        login.write(Types.BOOLEAN, true); // Respawn screen
        login.write(Types.BOOLEAN, false); // Limited crafting
        // The Java game mode is the effective one, so a player type of Default takes the level's.
        writeSpawnInfo(login, session, dimension, GameTypeRewriter.getEffectiveGameMode(playerGameType, session.getLevelGameType()));
        login.write(Types.BOOLEAN, false); // Secure chat
        login.send(BedrockProtocol.class);
        // The world starts after the Java login, which must reach the client before any chunk.
        ChunkPackets.startWorld(user, dimension, baseGameVersion, generator);
        // A pack is offered only when the server defined custom blocks.
        if (blocks.length > 0) ResourcePackPackets.offerCustomBlocks(user, blocks);
        // The player takes the Java connection's UUID as its own.
        final ClientPlayerEntity player = new ClientPlayerEntity(user, uniqueId, runtimeId, (int) runtimeId, user.getProtocolInfo().getUuid());
        player.setGameType(playerGameType);
        player.setPosition(position);
        // Movement with rewind lets the client report its vehicle's predicted moves.
        player.setCanReportVehiclePrediction(rewind);
        // From here on the other handlers find the client player; before this they skip it.
        user.get(EntityTracker.class).setClientPlayer(player);
        // The client player is a native actor too, published when actors join.
        user.get(EntityTracker.class).publishNativeActor(player);
        // The client's emotes, which it may have told before the player existed.
        EmoteProvider.sendEmoteList(user);
        // The last step, so every world packet after START_GAME is held until the Java client has
        // handled the join.
        WorldPacketBuffer.holdingAll().awaitClient(user);
    }

    /**
     * Java's spawn info: the dimension type's registry id (-1 where the Java registries hold
     * none), the dimension, the hashed seed, the game mode and none before it, not debug, flat or
     * not, no death location, no portal cooldown, and the dimension's sea level.
     */
    private static void writeSpawnInfo(final PacketWrapper packet, final GameSessionStorage session, final int dimension, final GameMode gameMode) {
        // The Java dimension type registry, used only to look up the dimension's index.
        final CompoundTag types = BedrockProtocol.MAPPINGS.getJavaRegistries().getCompoundTag(RegistryKeys.DIMENSION_TYPE);
        // When the registries hold no dimension type entry, -1 is written in place of an index.
        packet.write(Types.VAR_INT, types == null ? -1 : RegistryUtil.getRegistryIndex(types, types.getCompoundTag(JAVA_DIMENSIONS[dimension])));
        packet.write(Types.STRING, JAVA_DIMENSIONS[dimension]);
        packet.write(Types.LONG, session.getHashedSeed());
        // The game mode is written as one byte; the previous mode byte after it is always -1.
        packet.write(Types.BYTE, (byte) gameMode.getValue());
        packet.write(Types.BYTE, (byte) -1); // Previous game mode
        packet.write(Types.BOOLEAN, false); // Debug
        // Flatness comes from the session, which startGame sets before the first spawn info.
        packet.write(Types.BOOLEAN, session.isFlatWorld());
        packet.write(Types.BOOLEAN, false); // Death location
        packet.write(Types.VAR_INT, 0); // Portal cooldown
        // For example dimension 1 writes the_nether with sea level 32.
        packet.write(Types.VAR_INT, JAVA_SEA_LEVELS[dimension]);
    }

    /**
     * Java's hashed seed: the first eight bytes of the SHA-256 of the seed, both little-endian.
     */
    private static long hashedSeed(final long seed) {
        try {
            // The seed becomes its eight little-endian bytes, the input to the digest.
            final byte[] bytes = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(seed).array();
            // Reading a long from the 32-byte digest takes its first eight bytes, also
            // little-endian.
            return ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(bytes)).order(ByteOrder.LITTLE_ENDIAN).getLong();
        } catch (final NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The player's mode state goes out once the player is published as a native actor.
     */
    private static void sendPlayerMode(final UserConnection user, final boolean change, final long tick) {
        // Before START_GAME, or before the player has a native actor snapshot, nothing is sent.
        final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
        if (player != null && player.nativeActorSnapshot() != null) user.get(PlayerModeStorage.class).send(user, change, tick);
    }

    /**
     * Java player info with only the game mode action.
     */
    private static void sendJavaGameModes(final UserConnection user, final Map<UUID, GameMode> modes) {
        // An empty map sends nothing, for example a default type change that changes no player's
        // effective mode.
        if (modes.isEmpty()) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.PLAYER_INFO_UPDATE, user);
        // Only the game mode action bit is set, so each entry holds just its UUID and mode.
        packet.write(Types.BYTE, JAVA_UPDATE_GAME_MODE);
        packet.write(Types.VAR_INT, modes.size());
        modes.forEach((uuid, mode) -> {
            packet.write(Types.UUID, uuid);
            packet.write(Types.VAR_INT, mode.getValue());
        });
        packet.send(BedrockProtocol.class);
    }

    private GamePackets() {
    }

}

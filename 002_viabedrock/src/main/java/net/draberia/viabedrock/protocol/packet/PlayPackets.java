/*
 * Translates play-state packets between the Bedrock server side and the Java client side of a
 * connection. register wires each handler into the BedrockProtocol. Some packets are remapped
 * field by field. Others are cancelled after their data is stored in per-connection storage
 * (GameSessionStorage, BlobCache, GameRulesStorage) or after they are answered locally. Java
 * game-rule edits become Bedrock command requests built through GameRulesStorage, and the two
 * static helpers send the Java rule values that the same storage reports.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.remapper.PacketHandlers;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.CommandOriginType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.Difficulty;
import net.draberia.viabedrock.protocol.model.CommandOriginData;
import net.draberia.viabedrock.protocol.model.GameRule;
import net.draberia.viabedrock.protocol.storage.BlobCache;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class PlayPackets {

    public static void register(final BedrockProtocol protocol) {
        // The Bedrock difficulty is rewritten from an unsigned var-int to a Java var-int. The
        // handlers run in the order they are added, so the lock flag is appended after it and the
        // handler reads the already-mapped value back at index 0.
        protocol.registerClientbound(ClientboundBedrockPackets.SET_DIFFICULTY, ClientboundPackets26_3.CHANGE_DIFFICULTY, new PacketHandlers() {
            @Override
            public void register() {
                map(BedrockTypes.UNSIGNED_VAR_INT, Types.VAR_INT);
                create(Types.BOOLEAN, false); // Locked
                handler(wrapper -> {
                    final GameSessionStorage gameSession = wrapper.user().get(GameSessionStorage.class);
                    // The mapped value is stored in the session, with Difficulty.Unknown as the
                    // default passed to getByValue.
                    gameSession.setDifficulty(Difficulty.getByValue(wrapper.get(Types.VAR_INT, 0), Difficulty.Unknown));
                });
            }
        });
        // Blob responses are only cached and never forwarded. Each of blobCount entries is read as
        // a little-endian 64-bit id followed by its byte array, then stored under that id. A count
        // of zero leaves the cache unchanged.
        protocol.registerClientbound(ClientboundBedrockPackets.CLIENT_CACHE_MISS_RESPONSE, null, wrapper -> {
            wrapper.cancel();
            final BlobCache blobCache = wrapper.user().get(BlobCache.class);
            final int blobCount = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int i = 0; i < blobCount; i++) {
                final long blobId = wrapper.read(BedrockTypes.LONG_LE);
                final byte[] blobData = wrapper.read(BedrockTypes.BYTE_ARRAY);
                blobCache.addBlob(blobId, blobData);
            }
        });
        protocol.registerClientbound(ClientboundBedrockPackets.TRANSFER, ClientboundPackets26_3.TRANSFER, new PacketHandlers() {
            @Override
            protected void register() {
                // The leading string and the unsigned little-endian short are copied into the Java
                // transfer packet as a string and a var-int.
                map(BedrockTypes.STRING, Types.STRING);
                map(BedrockTypes.UNSIGNED_SHORT_LE, Types.VAR_INT);
                handler(wrapper -> {
                    // The reload-world flag is read rather than mapped, so it never reaches the
                    // Java packet. When it is set, the whole transfer is cancelled.
                    final boolean reloadWorld = wrapper.read(Types.BOOLEAN);
                    if (reloadWorld) wrapper.cancel();
                });
                handler(wrapper -> {
                    // The gathering fields have no Java counterpart. They are still read in wire
                    // order so they do not end up in the Java packet.
                    final boolean gatheringProvided = wrapper.read(Types.BOOLEAN);
                    if (gatheringProvided) {
                        wrapper.read(BedrockTypes.UUID); // Experience id
                        wrapper.read(BedrockTypes.STRING); // Experience name
                        wrapper.read(BedrockTypes.optional(BedrockTypes.UUID)); // Experience world id
                        wrapper.read(BedrockTypes.optional(BedrockTypes.STRING)); // Experience world name
                        wrapper.read(BedrockTypes.STRING); // Creator id
                        wrapper.read(BedrockTypes.optional(BedrockTypes.UUID)); // Target id
                        wrapper.read(BedrockTypes.optional(BedrockTypes.STRING)); // Scenario id
                        wrapper.read(BedrockTypes.optional(BedrockTypes.STRING)); // Server id
                    }
                });
            }
        });
        // The Java client gets no packet here. The rule array goes to GameRulesStorage, which is
        // where sendJavaGameRuleValues later reads values from.
        protocol.registerClientbound(ClientboundBedrockPackets.GAME_RULES_CHANGED, null, wrapper -> {
            wrapper.cancel();
            final GameRulesStorage gameRulesStorage = wrapper.user().get(GameRulesStorage.class);
            gameRulesStorage.updateGameRules(wrapper.read(BedrockTypes.GAME_RULE_ARRAY));
        });

        // Java difficulties 0 to 3 pass on as an unsigned var-int. Any other value, for example -1
        // or 4, cancels the packet so nothing out of range is sent.
        protocol.registerServerbound(ServerboundPackets26_3.CHANGE_DIFFICULTY, ServerboundBedrockPackets.SET_DIFFICULTY, wrapper -> {
            final int difficulty = wrapper.read(Types.VAR_INT);
            if (difficulty < 0 || difficulty > 3) {
                wrapper.cancel();
                return;
            }
            wrapper.write(BedrockTypes.UNSIGNED_VAR_INT, difficulty);
        });
        // The Java packet is always cancelled. GameRulesStorage turns each name/value pair into
        // Bedrock command text, and pairs it returns null for are dropped. Every other pair
        // becomes its own command request, so three convertible rules yield three requests.
        protocol.registerServerbound(ServerboundPackets26_3.SET_GAME_RULE, null, wrapper -> {
            wrapper.cancel();
            final GameRulesStorage gameRulesStorage = wrapper.user().get(GameRulesStorage.class);
            // The pair count is read once in the initializer, before the first name is read.
            for (int i = 0, count = wrapper.read(Types.VAR_INT); i < count; i++) {
                final String name = wrapper.read(Types.STRING);
                final String value = wrapper.read(Types.STRING);

                final String command = gameRulesStorage.toBedrockGameRuleCommand(name, value);
                if (command != null) {
                    final PacketWrapper commandRequest = PacketWrapper.create(ServerboundBedrockPackets.COMMAND_REQUEST, wrapper.user());
                    commandRequest.write(BedrockTypes.STRING, command); // Command
                    // Each request gets a player origin with a fresh random UUID and an empty
                    // string field.
                    commandRequest.write(BedrockTypes.COMMAND_ORIGIN_DATA, new CommandOriginData(CommandOriginType.Player, UUID.randomUUID(), "")); // Origin data
                    commandRequest.write(Types.BOOLEAN, false); // Internal
                    commandRequest.write(BedrockTypes.STRING, "latest"); // Version
                    commandRequest.sendToServer(BedrockProtocol.class);
                }
            }
        });
        // Client settings and custom payloads reuse handlers shared from MultiStatePackets.
        protocol.registerServerbound(ServerboundPackets26_3.CLIENT_INFORMATION, ServerboundBedrockPackets.REQUEST_CHUNK_RADIUS, MultiStatePackets.CLIENT_SETTINGS_HANDLER);
        protocol.registerServerbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, null, MultiStatePackets.CUSTOM_PAYLOAD_HANDLER);
        // Pings are answered locally. The request is cancelled and a Java pong carrying the same
        // long value goes back to the client, so the Bedrock server never sees it.
        protocol.registerServerbound(ServerboundPackets26_3.PING_REQUEST, null, wrapper -> {
            wrapper.cancel();
            final PacketWrapper pongResponse = wrapper.create(ClientboundPackets26_3.PONG_RESPONSE);
            pongResponse.write(Types.LONG, wrapper.read(Types.LONG)); // Time
            pongResponse.send(BedrockProtocol.class);
        });
    }

    /**
     * Needs GameRulesStorage attached to the user. The current Java-side values are sent to the
     * client as one game rule values packet.
     */
    static void sendJavaGameRuleValues(final UserConnection user) {
        final Map<String, String> gameRuleValues = user.get(GameRulesStorage.class).getJavaGameRuleValues();

        final PacketWrapper gameRuleValuesPacket = PacketWrapper.create(ClientboundPackets26_3.GAME_RULE_VALUES, user);
        writeJavaGameRuleValues(gameRuleValuesPacket, gameRuleValues);
        gameRuleValuesPacket.send(BedrockProtocol.class);
    }

    /**
     * Writes the entry count, then one name/value string pair per entry in the map's iteration
     * order. An empty map writes only a zero count. The method is package-private, so other
     * classes here can write the same layout into their own packets.
     */
    static void writeJavaGameRuleValues(final PacketWrapper packet, final Map<String, String> gameRuleValues) {
        packet.write(Types.VAR_INT, gameRuleValues.size()); // Amount
        for (Map.Entry<String, String> entry : gameRuleValues.entrySet()) {
            packet.write(Types.STRING, entry.getKey()); // Name
            packet.write(Types.STRING, entry.getValue()); // Value
        }
    }

    private PlayPackets() {
    }

}

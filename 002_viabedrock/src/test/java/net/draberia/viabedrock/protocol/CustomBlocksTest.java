/*
 * Checks that a custom block defined in a Bedrock start-game packet reaches the Java client
 * through a generated resource pack that carries its collision. The test loads mappings with one
 * note-block carrier state, then sends a resource pack stack. It then sends a start-game packet
 * declaring one custom block. Resource pack pushes are collected from the connection's clientbound
 * queue by draining it. The single pushed pack is downloaded from its URL and decoded to compare
 * the block's state name and collision box.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.CustomBlockProperties;
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.content.ZipContent;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.model.GameRule;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CustomBlocksTest extends ProtocolConnectionTest {

    /**
     * JUnit builds a new instance for each test, so every test starts on a fresh connection with
     * BedrockProtocol added and the state already set to play.
     */
    CustomBlocksTest() {
        this.user.addProtocol(new BedrockProtocol());
        this.user.getProtocolInfo().setState(State.PLAY);
    }

    @Test
    void startGameCustomBlockReachesTheJavaClientWithItsCollision() throws Exception {
        // Note block state 100 is the only free carrier.
        BedrockProtocol.MAPPINGS.load(null, new CompoundTag(), Map.of(), Map.of(), Map.of(), Map.of(new BlockState("minecraft:note_block", Map.of("note", "0")), 100));
        // The stack is sent before START_GAME and makes the connection push one pack of its own.
        // The pushes() call below drains that push, so the later count only covers what START_GAME
        // causes.
        this.clientbound(ClientboundBedrockPackets.RESOURCE_PACK_STACK, b -> {
            b.writeBoolean(false);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0); // Resource packs
            BedrockTypes.STRING.write(b, "1.21.0");
            b.writeZero(4 + 1 + 1); // No experiments, none used before, no editor packs
        });
        this.pushes(); // The stack's own pack

        // The box is given in sixteenths of a block, with no minimum values set. The expected box
        // at the end is (0, 0, 0) to (1, 0.5, 1), so maxY 8 becomes 8 / 16 = 0.5 and the minimums
        // become 0.
        final CompoundTag box = new CompoundTag();
        box.putFloat("maxX", 16F);
        box.putFloat("maxY", 8F);
        box.putFloat("maxZ", 16F);
        final CompoundTag collision = new CompoundTag();
        collision.putByte("enabled", (byte) 1);
        collision.put("boxes", new ListTag<>(List.of(box)));
        final CompoundTag components = new CompoundTag();
        components.put("minecraft:collision_box", collision);
        final CompoundTag definition = new CompoundTag();
        definition.put("components", components);
        this.clientbound(ClientboundBedrockPackets.START_GAME, b -> this.startGame(b, new BlockProperties("custom:half_block", definition)));

        // Exactly one push must follow START_GAME. Its body starts with the pack UUID and then the
        // download URL, which are read in that order.
        final List<ByteBuf> pushes = this.pushes();
        assertEquals(1, pushes.size());
        final ByteBuf push = pushes.getFirst();
        assertEquals(this.user.get(ResourcePackStorage.class).getCustomBlockPackId(), Types.UUID.read(push));
        final byte[] pack;
        // The pack bytes come from an HTTP request to the URL in the push, so that URL has to
        // answer while the test runs.
        try (HttpClient http = HttpClient.newHttpClient()) {
            pack = http.send(HttpRequest.newBuilder(URI.create(Types.STRING.read(push))).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        }
        // The decoded properties are keyed by Java block state, and 100 is the only carrier state
        // loaded above.
        final CustomBlockProperties block = CustomBlockProperties.decode(new ZipContent(pack).getJson(CustomBlockProperties.RESOURCE_PATH)).get(100);
        assertEquals("custom:half_block", block.bedrockState());
        assertEquals(List.of(new CustomBlockVisual.Box(0, 0, 0, 1, 0.5, 1)), block.collisionBoxes());
    }

    /**
     * The bodies of the resource pack pushes sent to the client so far.
     */
    private List<ByteBuf> pushes() {
        // Every queued clientbound packet is consumed and non-push packets are dropped, so a later
        // call sees only packets sent after this one.
        final List<ByteBuf> pushes = new ArrayList<>();
        for (UserConnection.Packet packet; (packet = this.user.pollClientbound()) != null; ) {
            if (packet.type() == ClientboundPackets26_3.RESOURCE_PACK_PUSH) pushes.add(Unpooled.wrappedBuffer(packet.data()));
        }
        return pushes;
    }

    /**
     * Writes a START_GAME body with entity ids 8 and 9, where nearly every field is zero or an
     * empty string. Each writeZero width must match the fields it skips exactly, or every later
     * field, including the block properties, would be read out of place.
     */
    private void startGame(final ByteBuf b, final BlockProperties block) {
        BedrockTypes.VAR_LONG.write(b, 8L);
        BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 9L);
        b.writeZero(1 + 4 * 5 + 8 + 2); // Player game type, position, rotation, seed, biome type
        BedrockTypes.STRING.write(b, "");
        b.writeZero(3 + 1 + 1 + 3 + 1 + 1 + 2 + 1 + 1 + 1); // Dimension to education features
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
        // The only meaningful content: a block property array with the single given entry.
        BedrockTypes.array(BedrockTypes.BLOCK_PROPERTIES, BlockProperties[]::new).write(b, new BlockProperties[]{block});
        BedrockTypes.STRING.write(b, "");
        b.writeBoolean(false);
        BedrockTypes.STRING.write(b, ""); // Engine
        BedrockTypes.TAG.write(b, new CompoundTag()); // Player properties
        b.writeZero(8 + 16 + 1 + 1 + 1 + 1 + 4); // Palette checksum, template id, flags, no join info, four identifiers
    }

}

/*
 * Feeds Bedrock play packets into a connection that is already in the play state, and checks the
 * Java packets and custom payloads that come out, along with the Bedrock packets that Java
 * interactions produce. The constructor registers a spawned survival client player with the
 * EntityTracker, stores a chunk section and registers the payload channels the tests read.
 * addEntity, addPlayer and entry write Bedrock packet bodies. drain, drainedPayload, read and
 * snapshot pull the translated payloads off the clientbound queue. drain throws away every packet
 * that is not a custom payload, so tests that check Java packets take them with next or
 * pollClientbound before draining.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.draberia.viabedrock.api.model.NativeActorAttack;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeActorPickingMessage;
import net.draberia.viabedrock.api.model.NativeFishingEvent;
import net.draberia.viabedrock.api.model.NativeParticlePlaybackMessage;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.api.model.RemotePlayerMovement;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ProtocolConnectionTest;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.PlaySound;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

class EntityPacketsTest extends ProtocolConnectionTest {

    /**
     * A fixed UUID that addPlayer writes for Steve, so the emote and skin payloads can be checked
     * against it.
     */
    private static final UUID STEVE = UUID.fromString("5d2f1c3b-0000-4000-8000-000000000002");
    /**
     * The same instance is registered as the client player in the constructor and later checked
     * for its mount in the boat test.
     */
    private final ClientPlayerEntity player = new ClientPlayerEntity(this.user, 1L, 1L, 1, UUID.randomUUID());

    /**
     * The spawned client player (unique id 1) stands in a loaded section, and the client takes
     * every actor payload.
     */
    EntityPacketsTest() {
        // The protocol and the PLAY state are set before any packet is injected.
        this.user.addProtocol(new BedrockProtocol());
        this.user.getProtocolInfo().setState(State.PLAY);
        this.player.setGameType(GameType.Survival);
        this.player.setInitiallySpawned(true);
        this.player.setCanReportVehiclePrediction(true);
        this.player.setPosition(new Position3f(0.5F, 65.62F, 0.5F));
        this.user.get(EntityTracker.class).setClientPlayer(this.player);
        this.user.get(EntityTracker.class).setNativeActorsJoined(true);
        // Stores a section of 4096 entries, 16 cubed, all zero.
        this.user.get(ChunkTracker.class).setSection(0, 4, 0, new int[4096]);
        // One register payload names every channel the tests later read. The names are joined by
        // NUL characters into a single UTF-8 string.
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, "minecraft:register");
            b.writeBytes(String.join("\0", NativeActorMessage.COLOR_CHANNEL, "viabedrock:actor_picking_v2", "viabedrock:emote", VehiclePredictionContext.CHANNEL,
                    "viabedrock:input_permissions", RemotePlayerMovement.CHANNEL, NativeSkinFragment.CHANNEL, SoundPlaybackMessage.CHANNEL,
                    NativeParticlePlaybackMessage.CHANNEL, NativeFishingEvent.CHANNEL).getBytes(StandardCharsets.UTF_8));
        });
        // Clears whatever the setup sent, so each test starts with an empty clientbound queue.
        this.drain();
    }

    @Test
    void emoteOfAnAddedPlayerPlaysForHim() {
        this.addPlayer();
        // Runtime id 3 is Steve from addPlayer. The emote id is a UUID string, and the payload
        // carries it as a real UUID.
        this.clientbound(ClientboundBedrockPackets.EMOTE, b -> {
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 3L);
            BedrockTypes.STRING.write(b, "cd4704c4-0526-3f47-9675-fa32ee22604b");
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 40);
            BedrockTypes.STRING.write(b, "");
            BedrockTypes.STRING.write(b, "");
            b.writeByte(0);
        });

        // The payload is read in order: version, action, the UUID of the player resolved from
        // runtime id 3, then the emote UUID.
        final ByteBuf emote = this.drainedPayload("viabedrock:emote");
        Types.VAR_INT.readPrimitive(emote); // Version
        assertEquals(0, Types.VAR_INT.readPrimitive(emote)); // Play
        assertEquals(STEVE, Types.UUID.read(emote));
        assertEquals(UUID.fromString("cd4704c4-0526-3f47-9675-fa32ee22604b"), Types.UUID.read(emote));
    }

    @Test
    void actorSpawnsUpdatesAndLeavesOnBothSides() {
        // Defines one boolean property, demo:happy, for minecraft:pig. The sync is sent first, so
        // property index 0 in ADD_ENTITY resolves to this name.
        final CompoundTag happy = new CompoundTag();
        happy.putString("name", "demo:happy");
        happy.putInt("type", 2); // Boolean
        final CompoundTag properties = new CompoundTag();
        properties.putString("type", "minecraft:pig");
        properties.put("properties", new ListTag<>(List.of(happy)));
        this.clientbound(ClientboundBedrockPackets.SYNC_ENTITY_PROPERTY, b -> BedrockTypes.COMPOUND_TAG.write(b, properties));
        // Unique and runtime id are both 10, and the Java entity id checked below equals the
        // runtime id.
        this.clientbound(ClientboundBedrockPackets.ADD_ENTITY, b -> {
            BedrockTypes.VAR_LONG.write(b, 10L);
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 10L);
            BedrockTypes.STRING.write(b, "minecraft:pig");
            b.writeZero(6 * 4 + 4 * 4 + 1); // Position, velocity, rotation, no attributes
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 2);
            this.entry(b, 0, 7); // Flags: saddled
            // A long with only the SADDLED bit set, read back as a flag set holding SADDLED alone.
            BedrockTypes.VAR_LONG.write(b, 1L << ActorFlags.SADDLED.getValue());
            this.entry(b, 2, 2); // Variant 1
            BedrockTypes.VAR_INT.write(b, 1);
            // A count of 1 and index 0, each fitting in one byte, then value 1, which the snapshot
            // reports as demo:happy = true.
            b.writeByte(1).writeByte(0); // Property 0
            BedrockTypes.VAR_INT.write(b, 1);
            b.writeZero(2); // No float properties or links
        });
        // The Java spawn goes out before the snapshot. next takes it first, so snapshot's drain
        // does not discard it.
        final ByteBuf spawn = this.next(ClientboundPackets26_3.ADD_ENTITY);
        assertEquals(10, Types.VAR_INT.readPrimitive(spawn));
        final UUID uuid = Types.UUID.read(spawn);
        assertEquals(EntityTypes26_3.PIG.getId(), Types.VAR_INT.readPrimitive(spawn));
        // The snapshot on the color channel carries the same UUID as the Java spawn, along with
        // the flags, variant and properties.
        final NativeActorMessage.Snapshot added = this.snapshot();
        assertEquals(uuid, added.uuid());
        assertEquals(Set.of(ActorFlags.SADDLED), added.flags());
        assertEquals(1, added.variant());
        assertEquals(Map.of("demo:happy", true), added.properties());

        // Only the variant changes, from 1 to 2. Because it is the same actor, the new snapshot
        // keeps the lifetime of the first.
        this.clientbound(ClientboundBedrockPackets.SET_ENTITY_DATA, b -> {
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 10L);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1);
            this.entry(b, 2, 2);
            BedrockTypes.VAR_INT.write(b, 2);
            b.writeZero(3); // No properties, tick
        });
        final NativeActorMessage.Snapshot updated = this.snapshot();
        assertEquals(2, updated.variant());
        assertEquals(added.lifetime(), updated.lifetime());

        // Removal sends a Remove with the actor's UUID and lifetime, and the tracker no longer
        // resolves runtime id 10.
        this.clientbound(ClientboundBedrockPackets.REMOVE_ENTITY, b -> BedrockTypes.VAR_LONG.write(b, 10L));
        final List<ByteBuf> sent = this.drain();
        assertEquals(new NativeActorMessage.Remove(uuid, added.lifetime(), false), this.read(sent, NativeActorMessage.COLOR_CHANNEL, NativeActorMessage.COLOR_TYPE));
        assertNull(this.user.get(EntityTracker.class).getEntityByRid(10L));
    }

    @Test
    void actorOfTheServerPacksStandsAsTheCustomEntityType() {
        // The single zero byte is an empty metadata list.
        this.addEntity(11L, "demo:ghost", b -> b.writeByte(0));
        final ByteBuf spawn = this.next(ClientboundPackets26_3.ADD_ENTITY);
        Types.VAR_INT.readPrimitive(spawn);
        Types.UUID.read(spawn);
        // An identifier that is not a vanilla type spawns on Java as an armor stand, and the
        // snapshot keeps the real identifier.
        assertEquals(EntityTypes26_3.ARMOR_STAND.getId(), Types.VAR_INT.readPrimitive(spawn));
        assertEquals("demo:ghost", this.snapshot().identifier());
    }

    @Test
    void hitboxOfAnActorStandsAsAPickingProxyThatFollowsIt() {
        // A cube with sides of 1 centred on its origin, with a pivot 1 block up.
        final CompoundTag box = new CompoundTag();
        for (final String axis : new String[]{"X", "Y", "Z"}) {
            box.putFloat("Min" + axis, -0.5F);
            box.putFloat("Max" + axis, 0.5F);
        }
        box.putFloat("PivotY", 1F);
        final CompoundTag hitbox = new CompoundTag();
        hitbox.put("Hitboxes", new ListTag<>(List.of(box)));
        this.addEntity(11L, "demo:ghost", b -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1);
            this.entry(b, 118, 5); // Hitbox
            BedrockTypes.TAG.write(b, hitbox);
        });
        // The first ADD_ENTITY is the actor itself and the second is the interaction proxy for its
        // box.
        this.next(ClientboundPackets26_3.ADD_ENTITY);
        final ByteBuf spawn = this.next(ClientboundPackets26_3.ADD_ENTITY);
        final int proxy = Types.VAR_INT.readPrimitive(spawn);
        final UUID uuid = Types.UUID.read(spawn);
        assertEquals(EntityTypes26_3.INTERACTION.getId(), Types.VAR_INT.readPrimitive(spawn));
        assertEquals(0.5D, Types.DOUBLE.read(spawn));
        // The actor stands at y 64 (from addEntity). The pivot raises the box centre to 65, and
        // half the box height is 0.5, so the foot is at 64.5. x stays at 0.5.
        assertEquals(64.5D, Types.DOUBLE.read(spawn)); // The foot of the box around 65
        // The picking message lists one part: the actor's UUID with a box size of 1 by 1 by 1.
        assertEquals(List.of(new NativeActorPickingMessage.Part(uuid, 1F, 1F, 1F)),
                ((NativeActorPickingMessage.Snapshot) this.read(this.drain(), NativeActorPickingMessage.CHANNEL, NativeActorPickingMessage.TYPE)).parts());

        this.clientbound(ClientboundBedrockPackets.MOVE_ENTITY_ABSOLUTE, b -> {
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 11L);
            b.writeByte(1);
            BedrockTypes.POSITION_3F.write(b, new Position3f(2.5F, 65F, 0.5F));
            // Each rotation byte is 360/256 degrees: 32 × 1.40625 = 45 and 64 × 1.40625 = 90.
            b.writeByte(32).writeByte(64).writeByte(64); // Pitch 45, yaw and head yaw 90
        });
        // The actor's own sync comes first. After the entity id, six doubles (position and motion)
        // are skipped, and yaw is read before pitch.
        final ByteBuf moved = this.next(ClientboundPackets26_3.ENTITY_POSITION_SYNC);
        Types.VAR_INT.readPrimitive(moved);
        moved.skipBytes(6 * Double.BYTES);
        assertEquals(90F, Types.FLOAT.readPrimitive(moved)); // Yaw
        assertEquals(45F, Types.FLOAT.readPrimitive(moved)); // Pitch
        // The proxy follows: x 2.5, and y 65 + 0.5 = 65.5, the same offset from the actor as at
        // spawn.
        final ByteBuf follow = this.next(ClientboundPackets26_3.ENTITY_POSITION_SYNC);
        assertEquals(proxy, Types.VAR_INT.readPrimitive(follow));
        assertEquals(2.5D, Types.DOUBLE.read(follow));
        assertEquals(65.5D, Types.DOUBLE.read(follow));
    }

    @Test
    void boatLinkNamesTheBoatInTheVehicleContext() {
        // The boat's own spawn payloads are drained, so only the link's output is read below.
        this.addEntity(12L, "minecraft:boat", b -> b.writeByte(0));
        this.drain();
        this.clientbound(ClientboundBedrockPackets.SET_ENTITY_LINK, b -> {
            BedrockTypes.VAR_LONG.write(b, 12L);
            // Unique id 1 is the client player, so the player is the rider and boat 12 the
            // vehicle.
            BedrockTypes.VAR_LONG.write(b, 1L);
            b.writeByte(1).writeBoolean(false).writeBoolean(true).writeFloatLE(0F); // Driver
        });

        // The vehicle context names runtime id 12, and the client player now reports the same
        // mount.
        final VehiclePredictionContext context = VehiclePredictionContext.TYPE.read(this.drainedPayload(VehiclePredictionContext.CHANNEL));
        assertEquals(12L, context.vehicle().runtimeId());
        assertEquals(12L, this.player.mountEntityRuntimeId());
    }

    @Test
    void levelSoundPlaysTheDefinitionOfTheServerPack() {
        // The pack maps the event note to the sound note.harp with a pitch range, and the
        // definition gives that sound the record category.
        final InMemoryContent content = new InMemoryContent();
        content.putString("sounds.json", "{\"individual_event_sounds\":{\"events\":{\"note\":{\"sound\":\"note.harp\",\"pitch\":[0.8,1.2]}}}}");
        content.putString("sounds/sound_definitions.json", "{\"sound_definitions\":{\"note.harp\":{\"category\":\"record\",\"sounds\":[]}}}");
        // The pack is stored on the connection before the sound event arrives.
        this.user.put(new ResourcePackStorage(List.of(new ResourcePack(content))));
        this.clientbound(ClientboundBedrockPackets.LEVEL_SOUND_EVENT, b -> {
            BedrockTypes.STRING.write(b, "note");
            BedrockTypes.POSITION_3F.write(b, new Position3f(1F, 64F, 3F));
            BedrockTypes.VAR_INT.write(b, 0);
            BedrockTypes.STRING.write(b, "");
            b.writeBoolean(false).writeBoolean(false).writeLongLE(-1L).writeBoolean(false);
        });

        final SoundPlaybackMessage.Play play = assertInstanceOf(SoundPlaybackMessage.Play.class, SoundPlaybackMessage.TYPE.read(this.drainedPayload(SoundPlaybackMessage.CHANNEL)));
        assertEquals("note.harp", play.sound().name());
        // The y position is kept in eighths of a block: 64 × 8 = 512.
        assertEquals(512, play.sound().positionEighths().y());
        assertEquals(2, play.category()); // Java's record source
    }

    @Test
    void playAndStopSoundReachTheSoundPlayback() {
        this.clientbound(ClientboundBedrockPackets.PLAY_SOUND, b -> {
            BedrockTypes.STRING.write(b, "note.harp");
            // These values are already in eighths and reach the payload's BlockPosition unchanged.
            for (final int eighths : new int[]{8, 512, -24}) BedrockTypes.VAR_INT.write(b, eighths);
            b.writeFloatLE(0.5F).writeFloatLE(1F);
            b.writeZero(4); // Loop count, range check, no handle or playback position
        });
        final SoundPlaybackMessage.Play play = assertInstanceOf(SoundPlaybackMessage.Play.class, SoundPlaybackMessage.TYPE.read(this.drainedPayload(SoundPlaybackMessage.CHANNEL)));
        assertEquals(new PlaySound("note.harp", new BlockPosition(8, 512, -24), 0.5F, 1F), play.sound());

        // The stop message keeps the sound name and both flags exactly as sent.
        this.clientbound(ClientboundBedrockPackets.STOP_SOUND, b -> {
            BedrockTypes.STRING.write(b, "note.harp");
            b.writeBoolean(false).writeBoolean(false);
        });
        assertEquals(new SoundPlaybackMessage.Stop("note.harp", false, false), SoundPlaybackMessage.TYPE.read(this.drainedPayload(SoundPlaybackMessage.CHANNEL)));
    }

    @Test
    void particleEffectReachesTheParticlePlayback() {
        this.clientbound(ClientboundBedrockPackets.SPAWN_PARTICLE_EFFECT, b -> {
            b.writeByte(0);
            BedrockTypes.VAR_LONG.write(b, -1L);
            BedrockTypes.POSITION_3F.write(b, new Position3f(1F, 65F, 3F));
            BedrockTypes.STRING.write(b, "minecraft:heart_particle");
            b.writeBoolean(false);
        });

        // Only the effect identifier is compared.
        assertEquals("minecraft:heart_particle", NativeParticlePlaybackMessage.TYPE.read(this.drainedPayload(NativeParticlePlaybackMessage.CHANNEL)).effect().identifier());
    }

    @Test
    void fishBiteOfAHookBecomesTheFishingEvent() {
        // The hook carries metadata entry 33 as a float, 0.5.
        this.addEntity(13L, "minecraft:fishing_hook", b -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1);
            this.entry(b, 33, 3); // Fish x
            b.writeFloatLE(0.5F);
        });
        this.drain();
        // The event's kind comes from the event id, and its fishX comes from the metadata stored
        // at spawn, 0.5.
        this.clientbound(ClientboundBedrockPackets.ENTITY_EVENT, b -> {
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 13L);
            b.writeByte(13); // Fish hooked
            BedrockTypes.VAR_INT.write(b, 0);
            b.writeBoolean(false); // No position to fire at
        });

        final NativeFishingEvent event = NativeFishingEvent.TYPE.read(this.drainedPayload(NativeFishingEvent.CHANNEL));
        assertEquals(NativeFishingEvent.Kind.BITE, event.kind());
        assertEquals(0.5F, event.fishX());
    }

    @Test
    void moveOfAnotherPlayerGoesToTheInterpolationBeforeTheJavaMove() {
        this.addPlayer();
        this.drain();
        // Steve moves to runtime position (3, 65.62, 2) with pitch 0 and yaw and head yaw 45.
        this.clientbound(ClientboundBedrockPackets.MOVE_PLAYER, b -> {
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 3L);
            BedrockTypes.POSITION_3F.write(b, new Position3f(3F, 65.62F, 2F));
            b.writeFloatLE(0F).writeFloatLE(45F).writeFloatLE(45F);
            b.writeByte(0).writeBoolean(true);
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 0L);
            b.writeZero(2); // No teleport, tick
        });

        // pollClientbound is used instead of drain, because drain would discard the position sync
        // whose order is checked.
        final UserConnection.Packet first = this.user.pollClientbound();
        assertEquals(ClientboundPackets26_3.CUSTOM_PAYLOAD, first.type());
        final ByteBuf payload = Unpooled.wrappedBuffer(first.data());
        assertEquals(RemotePlayerMovement.CHANNEL, Types.STRING.read(payload));
        final RemotePlayerMovement movement = RemotePlayerMovement.TYPE.read(payload);
        // The Java target is 1.62 lower than the Bedrock position: 65.62 - 1.62 gives a y of about
        // 64. Yaw 45 comes before pitch 0.
        assertEquals(new RemotePlayerMovement.JavaTarget(true, 3D, 65.62F - 1.62F, 2D, 45F, 0F, true), movement.javaTarget());
        // The interpolation payload comes before the Java position sync, never after it.
        assertEquals(ClientboundPackets26_3.ENTITY_POSITION_SYNC, this.user.pollClientbound().type());
    }

    @Test
    void skinOfAnotherPlayerGoesToTheClientInFragments() {
        // A 64 by 64 skin image; most other fields are empty strings or empty lists.
        final SkinData skin = new SkinData("steve", "{}", new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), List.of(), new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB),
                "", "", "", false, false, false, false, "", "", "wide", "#0", List.of(), List.of(), false, "", "");
        this.clientbound(ClientboundBedrockPackets.PLAYER_SKIN, b -> {
            BedrockTypes.UUID.write(b, STEVE);
            BedrockTypes.SKIN.write(b, skin);
            BedrockTypes.STRING.write(b, "");
            BedrockTypes.STRING.write(b, "");
        });

        // Only the first fragment is read. Its totalLength must match the full encoding of the
        // same skin.
        final NativeSkinFragment fragment = NativeSkinFragment.TYPE.read(this.drainedPayload(NativeSkinFragment.CHANNEL));
        assertEquals(STEVE, fragment.player());
        assertEquals(NativeSkinFragment.encode(skin).length, fragment.totalLength());
    }

    @Test
    void attackOfANativeActorBecomesTheBedrockAttack() {
        // Both attack tests store the same one-entry item table on the connection before the
        // translation runs.
        this.user.put(new ItemRewriter(this.user, new ItemEntry[]{new ItemEntry("minecraft:stick", 5, false, ItemVersion.Legacy, null)}));
        this.addEntity(10L, "minecraft:pig", b -> b.writeByte(0));
        final NativeActorMessage.Snapshot pig = this.snapshot();
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, NativeActorAttack.CHANNEL);
            // Uses the pig's Java entity id 10 with the UUID and lifetime from its snapshot, plus
            // the point that was hit.
            NativeActorAttack.TYPE.write(b, new NativeActorAttack(10, pig.uuid(), pig.lifetime(), new Position3f(1F, 64.5F, 3F)));
        });

        final UserConnection.Packet sent = this.user.pollServerbound();
        assertEquals(ServerboundBedrockPackets.INVENTORY_TRANSACTION, sent.type());
        final ByteBuf transaction = Unpooled.wrappedBuffer(sent.data());
        assertEquals(0, BedrockTypes.VAR_INT.read(transaction)); // Legacy request
        assertFalse(transaction.readBoolean()); // No legacy slots
        assertEquals(3, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(transaction)); // Item use on an actor
        assertEquals(0, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(transaction)); // Actions
        // The transaction targets runtime id 10, the pig.
        assertEquals(10L, BedrockTypes.UNSIGNED_VAR_LONG.readPrimitive(transaction));
        assertEquals(1, BedrockTypes.VAR_INT.read(transaction)); // Attack
    }

    @Test
    void javaAttackAndUseOfActorsBecomeTheirItemUses() {
        this.user.put(new ItemRewriter(this.user, new ItemEntry[]{new ItemEntry("minecraft:stick", 5, false, ItemVersion.Legacy, null)}));
        this.addEntity(10L, "minecraft:pig", b -> b.writeByte(0));
        this.addEntity(11L, "minecraft:villager_v2", b -> b.writeByte(0));
        // The Java entity id 10 matches the pig's runtime id.
        this.serverbound(ServerboundPackets26_3.INTERACT, b -> {
            Types.VAR_INT.writePrimitive(b, 10);
            Types.VAR_INT.writePrimitive(b, 1); // Attack
            b.writeBoolean(false);
        });
        // A use is sent at the point on the villager, then plainly: one interaction.
        this.serverbound(ServerboundPackets26_3.INTERACT, b -> {
            Types.VAR_INT.writePrimitive(b, 11);
            Types.VAR_INT.writePrimitive(b, 2); // Interact at
            b.writeFloat(0F);
            b.writeFloat(1F);
            b.writeFloat(0F);
            Types.VAR_INT.writePrimitive(b, 0); // Main hand
            b.writeBoolean(false);
        });
        this.serverbound(ServerboundPackets26_3.INTERACT, b -> {
            Types.VAR_INT.writePrimitive(b, 11);
            Types.VAR_INT.writePrimitive(b, 0); // Interact
            Types.VAR_INT.writePrimitive(b, 0); // Main hand
            b.writeBoolean(false);
        });

        // Each pair is a runtime id and an action. There are three INTERACT packets but only two
        // transactions: the interact-at and the plain interact on the villager make a single
        // interaction. The null check below proves no third transaction was sent.
        for (final long[] use : new long[][]{{10L, 1L}, {11L, 0L}}) { // Attack, interaction
            final UserConnection.Packet sent = this.user.pollServerbound();
            assertEquals(ServerboundBedrockPackets.INVENTORY_TRANSACTION, sent.type());
            // The four leading fields each fit in one byte here (0, false, 3, 0), so skipping 4
            // bytes lands on the runtime id.
            final ByteBuf transaction = Unpooled.wrappedBuffer(sent.data()).skipBytes(4); // Legacy request, no legacy slots, item use on an actor, actions
            assertEquals(use[0], BedrockTypes.UNSIGNED_VAR_LONG.readPrimitive(transaction));
            assertEquals(use[1], (long) BedrockTypes.VAR_INT.read(transaction));
        }
        assertNull(this.user.pollServerbound());
    }

    /**
     * Steve: runtime id 3, unique id 2, empty-handed, no data.
     */
    private void addPlayer() {
        this.clientbound(ClientboundBedrockPackets.ADD_PLAYER, b -> {
            BedrockTypes.UUID.write(b, STEVE);
            BedrockTypes.STRING.write(b, "Steve");
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 3L);
            BedrockTypes.STRING.write(b, "");
            BedrockTypes.POSITION_3F.write(b, new Position3f(2F, 65.62F, 2F));
            BedrockTypes.POSITION_3F.write(b, Position3f.ZERO);
            b.writeFloatLE(0F).writeFloatLE(90F).writeFloatLE(90F);
            b.writeZero(7); // Empty hand: id, count, auxiliary value, no net id, no block
            BedrockTypes.BYTE_ARRAY.write(b, new byte[10]); // No user data or block lists
            b.writeZero(4); // Game type, no data or properties
            b.writeLongLE(2L).writeByte(1).writeByte(0).writeByte(0); // Unique id, permissions, no ability layers
            b.writeZero(2); // No links, device id
        });
    }

    /**
     * An actor with its unique and runtime id beside the player, with the data written.
     */
    private void addEntity(final long id, final String identifier, final Consumer<ByteBuf> data) {
        // Unique and runtime id are both id, and the actor stands at (0.5, 64, 0.5). The consumer
        // must write the metadata count and entries, at least one zero byte for an empty list.
        this.clientbound(ClientboundBedrockPackets.ADD_ENTITY, b -> {
            BedrockTypes.VAR_LONG.write(b, id);
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, id);
            BedrockTypes.STRING.write(b, identifier);
            BedrockTypes.POSITION_3F.write(b, new Position3f(0.5F, 64F, 0.5F));
            b.writeZero(3 * 4 + 4 * 4 + 1); // Velocity, rotation, no attributes
            data.accept(b);
            b.writeZero(3); // No properties or links
        });
    }

    /**
     * Writes the metadata id and type as unsigned var ints, then the type again as one byte. The
     * caller then writes the value.
     */
    private void entry(final ByteBuf buffer, final int id, final int type) {
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, id);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, type);
        buffer.writeByte(type);
    }

    /**
     * Takes the first color-channel payload of a drain. Any other payloads drained with it are
     * lost. The cast fails if that message is not a Snapshot.
     */
    private NativeActorMessage.Snapshot snapshot() {
        return (NativeActorMessage.Snapshot) this.read(this.drain(), NativeActorMessage.COLOR_CHANNEL, NativeActorMessage.COLOR_TYPE);
    }

    /**
     * Reading the channel name advances each buffer. The first buffer with a matching channel is
     * decoded by type, and no match raises an AssertionError naming the channel.
     */
    private <T> T read(final List<ByteBuf> payloads, final String channel, final com.viaversion.viaversion.api.type.Type<T> type) {
        for (final ByteBuf payload : payloads) {
            if (Types.STRING.read(payload).equals(channel)) return type.read(payload);
        }
        throw new AssertionError("No " + channel);
    }

    /**
     * Returns the matching buffer positioned just after its channel name, so the caller reads the
     * body directly.
     */
    private ByteBuf drainedPayload(final String channel) {
        for (final ByteBuf payload : this.drain()) {
            if (Types.STRING.read(payload).equals(channel)) return payload;
        }
        throw new AssertionError("No " + channel);
    }

    /**
     * The custom payloads sent to the client since the last call; other packets are dropped.
     */
    private List<ByteBuf> drain() {
        final List<ByteBuf> payloads = new ArrayList<>();
        // Polls until the queue returns null, so one call empties it.
        for (UserConnection.Packet packet; (packet = this.user.pollClientbound()) != null; ) {
            if (packet.type() == ClientboundPackets26_3.CUSTOM_PAYLOAD) payloads.add(Unpooled.wrappedBuffer(packet.data()));
        }
        return payloads;
    }

}

package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.draberia.viabedrock.api.model.NativeActorHitboxes;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeActorPickingMessage;
import net.draberia.viabedrock.api.model.NativeAnimationMessage;
import net.draberia.viabedrock.api.model.NativeFishingEvent;
import net.draberia.viabedrock.api.model.NativeParticlePlaybackMessage;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.api.model.RemotePlayerMovement;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.CustomEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.model.entity.LivingEntity;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.model.ActorAnimationCommand;
import net.draberia.viabedrock.protocol.model.PlaySound;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.model.SpawnParticleEffect;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.PlayerListStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.storage.VehiclePredictionStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

/**
 * The actors and players the server announces: each is kept in the entity tracker, stands as a
 * Java entity on the client and is published to it as a native actor. With them go the sounds,
 * particles and fishing effects the server plays.
 */
public final class EntityPackets {

    /** Height of a Bedrock player's position above its feet. */
    private static final float PLAYER_EYE_OFFSET = 1.62F;
    /** The Java entity standing for an actor of the server's packs, which the client draws from them. */
    private static final EntityTypes26_3 CUSTOM_ENTITY_TYPE = EntityTypes26_3.ARMOR_STAND;
    private static final int FLAGS = 0;
    private static final int FLAGS_EXTENDED = 92;
    /** The actor data type of a block position, which no tracked data uses. */
    private static final int BLOCK_POSITION_TYPE = 6;
    private static final int LINK_REMOVE = 0;
    private static final int LINK_RIDER = 1;
    private static final int MOVE_PLAYER_ROTATION = 3;
    /** Entity property types: an integer, a boolean and one of the names of an enum. */
    private static final int PROPERTY_INT = 0;
    private static final int PROPERTY_BOOLEAN = 2;
    private static final int PROPERTY_ENUM = 3;
    /** The entity events of a fishing hook: fish approaching, biting (hooked) and teasing. */
    private static final int FISH_HOOK_POSITION = 12;
    private static final int FISH_HOOK_TEASE = 14;
    /** The ADD_PLAYER bit of Java's player info actions. */
    private static final byte JAVA_ADD_PLAYER = 1;
    /** The Java entity data of an interaction entity: its width and height, floats, then the end. */
    private static final short INTERACTION_WIDTH = 8;
    private static final short INTERACTION_HEIGHT = 9;
    private static final int JAVA_FLOAT = 3;
    private static final short JAVA_DATA_END = 0xFF;
    /** Java sound sources in registry order; the playback carries the index. */
    private static final List<String> SOUND_SOURCES = List.of("master", "music", "record", "weather", "block", "hostile", "neutral", "player", "ambient", "voice");

    public static void register(final BedrockProtocol protocol) {
        // Unique id, runtime id, identifier, position, velocity, pitch, yaw, head and body yaw,
        // attributes, data, properties and links.
        protocol.registerClientbound(ClientboundBedrockPackets.ADD_ENTITY, null, wrapper -> {
            wrapper.cancel();
            final long uniqueId = wrapper.read(BedrockTypes.VAR_LONG);
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final Entity entity = actor(uniqueId, runtimeId, wrapper.read(BedrockTypes.STRING));
            entity.setPosition(wrapper.read(BedrockTypes.POSITION_3F));
            wrapper.read(BedrockTypes.POSITION_3F); // Velocity
            entity.setRotation(new Position3f(wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE)));
            wrapper.read(BedrockTypes.FLOAT_LE); // Body yaw
            for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
                wrapper.read(BedrockTypes.STRING); // Attribute
                for (int value = 0; value < 3; value++) wrapper.read(BedrockTypes.FLOAT_LE); // Minimum, current, maximum
            }
            readData(wrapper, entity);
            spawn(wrapper, entity);
        });
        // Uuid, name, runtime id, platform chat id, position, velocity, pitch, yaw, head yaw,
        // held item, game type, data, properties, abilities with the unique id, links, device.
        protocol.registerClientbound(ClientboundBedrockPackets.ADD_PLAYER, null, wrapper -> {
            wrapper.cancel();
            final UUID uuid = wrapper.read(BedrockTypes.UUID);
            final String name = wrapper.read(BedrockTypes.STRING);
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            wrapper.read(BedrockTypes.STRING); // Platform chat id
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            wrapper.read(BedrockTypes.POSITION_3F); // Velocity
            final Position3f rotation = new Position3f(wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE));
            final ItemRewriter items = wrapper.user().get(ItemRewriter.class);
            // Without the item registry the held item is read past: id, count, auxiliary value,
            // optional net id, block runtime id and extra data.
            if (items != null) wrapper.read(items.itemType());
            else {
                for (int i = 0; i < 2; i++) wrapper.read(BedrockTypes.UNSIGNED_SHORT_LE);
                wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                wrapper.read(BedrockTypes.optional(BedrockTypes.VAR_INT));
                wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                wrapper.read(BedrockTypes.BYTE_ARRAY);
            }
            wrapper.read(BedrockTypes.VAR_INT); // Game type
            final Entity data = new Entity(0L, runtimeId, 0, uuid, EntityTypes26_3.PLAYER);
            readData(wrapper, data);
            final long uniqueId = wrapper.read(BedrockTypes.ABILITIES).uniqueEntityId();
            final Entity player = new LivingEntity(uniqueId, runtimeId, (int) runtimeId, uuid, EntityTypes26_3.PLAYER) {
                @Override
                public float eyeOffset() {
                    return PLAYER_EYE_OFFSET;
                }
            };
            player.metadata().putAll(data.metadata());
            player.entityFlags().addAll(data.entityFlags());
            player.properties().putAll(data.properties());
            player.setPosition(position);
            player.setRotation(rotation);
            // The Java client spawns only players it knows: the player is added by name.
            final PacketWrapper info = PacketWrapper.create(ClientboundPackets26_3.PLAYER_INFO_UPDATE, wrapper.user());
            info.write(Types.BYTE, JAVA_ADD_PLAYER);
            info.write(Types.VAR_INT, 1);
            info.write(Types.UUID, uuid);
            info.write(Types.STRING, name);
            info.write(Types.VAR_INT, 0); // No profile properties
            info.send(BedrockProtocol.class);
            spawn(wrapper, player);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.REMOVE_ENTITY, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final EntityTracker tracker = user.get(EntityTracker.class);
            final Entity entity = tracker.getEntityByUid(wrapper.read(BedrockTypes.VAR_LONG));
            if (entity == null || entity instanceof ClientPlayerEntity) return;
            tracker.removeNativeActor(entity);
            removeJavaEntity(user, entity);
            user.get(VehiclePredictionStorage.class).refresh();
        });
        // Runtime id, flags (on ground first), position, then pitch, yaw and head yaw in 256ths
        // of a turn.
        protocol.registerClientbound(ClientboundBedrockPackets.MOVE_ENTITY_ABSOLUTE, null, wrapper -> {
            wrapper.cancel();
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            final boolean onGround = (wrapper.read(Types.UNSIGNED_BYTE) & 1) != 0;
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final float pitch = angle(wrapper.read(Types.BYTE));
            final float yaw = angle(wrapper.read(Types.BYTE));
            final float headYaw = angle(wrapper.read(Types.BYTE));
            if (entity == null || entity instanceof ClientPlayerEntity) return;
            entity.setPosition(position);
            entity.setRotation(new Position3f(pitch, yaw, headYaw));
            sendJavaPosition(wrapper.user(), entity, onGround);
        });
        // Runtime id, then each of x, y, z, pitch, yaw and head yaw when present, the on-ground
        // and force flags and the tick.
        protocol.registerClientbound(ClientboundBedrockPackets.MOVE_ENTITY_DELTA, null, wrapper -> {
            wrapper.cancel();
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            final Float x = wrapper.read(BedrockTypes.OPTIONAL_FLOAT_LE);
            final Float y = wrapper.read(BedrockTypes.OPTIONAL_FLOAT_LE);
            final Float z = wrapper.read(BedrockTypes.OPTIONAL_FLOAT_LE);
            final Short pitch = wrapper.read(BedrockTypes.OPTIONAL_UNSIGNED_BYTE);
            final Short yaw = wrapper.read(BedrockTypes.OPTIONAL_UNSIGNED_BYTE);
            final Short headYaw = wrapper.read(BedrockTypes.OPTIONAL_UNSIGNED_BYTE);
            final boolean onGround = wrapper.read(Types.BOOLEAN);
            if (entity == null || entity instanceof ClientPlayerEntity || entity.position() == null) return;
            final Position3f position = entity.position();
            final Position3f rotation = entity.rotation();
            entity.setPosition(new Position3f(x != null ? x : position.x(), y != null ? y : position.y(), z != null ? z : position.z()));
            entity.setRotation(new Position3f(pitch != null ? angle(pitch.byteValue()) : rotation.x(), yaw != null ? angle(yaw.byteValue()) : rotation.y(),
                    headYaw != null ? angle(headYaw.byteValue()) : rotation.z()));
            sendJavaPosition(wrapper.user(), entity, onGround);
        });
        // Runtime id, position, pitch, yaw, head yaw, mode, on ground, ridden runtime id, then the
        // teleport cause and tick. The client player's own moves are not handled here.
        protocol.registerClientbound(ClientboundBedrockPackets.MOVE_PLAYER, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final Entity entity = user.get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final Position3f rotation = new Position3f(wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE));
            final short mode = wrapper.read(Types.UNSIGNED_BYTE);
            final boolean onGround = wrapper.read(Types.BOOLEAN);
            final boolean riding = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG) != 0L;
            if (entity == null || entity instanceof ClientPlayerEntity) return;
            movePlayer(user, entity, position, rotation, mode, onGround, riding);
        });
        // The properties of an actor type: its identifier and their names, types and enum values.
        protocol.registerClientbound(ClientboundBedrockPackets.SYNC_ENTITY_PROPERTY, null, wrapper -> {
            wrapper.cancel();
            final CompoundTag definition = wrapper.read(BedrockTypes.COMPOUND_TAG);
            final ListTag<CompoundTag> properties = definition.getListTag("properties", CompoundTag.class);
            wrapper.user().get(EntityTracker.class).propertyDefinitions().put(definition.getString("type", ""), properties != null ? List.copyOf(properties.getValue()) : List.of());
        });
        // Runtime id, data, properties, tick.
        protocol.registerClientbound(ClientboundBedrockPackets.SET_ENTITY_DATA, null, wrapper -> {
            wrapper.cancel();
            final EntityTracker tracker = wrapper.user().get(EntityTracker.class);
            final Entity entity = tracker.getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            if (entity == null) return;
            readData(wrapper, entity);
            tracker.publishNativeActor(entity);
            wrapper.user().get(VehiclePredictionStorage.class).refresh();
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SET_ENTITY_LINK, null, wrapper -> {
            wrapper.cancel();
            link(wrapper.user(), readLink(wrapper));
        });
        // The command, then the runtime ids of the actors it animates.
        protocol.registerClientbound(ClientboundBedrockPackets.ANIMATE_ENTITY, null, wrapper -> {
            wrapper.cancel();
            final ActorAnimationCommand command = wrapper.read(ActorAnimationCommand.TYPE);
            final EntityTracker tracker = wrapper.user().get(EntityTracker.class);
            final List<NativeAnimationMessage.Target> targets = new ArrayList<>();
            for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
                final Entity entity = tracker.getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
                final NativeActorMessage.Snapshot snapshot = entity != null ? entity.nativeActorSnapshot() : null;
                if (snapshot != null) targets.add(new NativeAnimationMessage.Target(snapshot.uuid(), snapshot.lifetime(), snapshot.localPlayer()));
            }
            if (!targets.isEmpty()) MultiStatePackets.reply(wrapper.user(), NativeAnimationMessage.CHANNEL, NativeAnimationMessage.TYPE, new NativeAnimationMessage(command, targets));
        });
        // Runtime id, event, data.
        protocol.registerClientbound(ClientboundBedrockPackets.ENTITY_EVENT, null, wrapper -> {
            wrapper.cancel();
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final short event = wrapper.read(Types.UNSIGNED_BYTE);
            final int data = wrapper.read(BedrockTypes.VAR_INT);
            fishingEvent(wrapper.user(), runtimeId, event);
            PlayerPackets.playerHurt(wrapper.user(), runtimeId, event, data);
        });
        // Sound, position, extra data, actor identifier, baby, global, actor unique id.
        protocol.registerClientbound(ClientboundBedrockPackets.LEVEL_SOUND_EVENT, null, wrapper -> {
            wrapper.cancel();
            final String sound = wrapper.read(BedrockTypes.STRING);
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            wrapper.read(BedrockTypes.VAR_INT); // Extra data
            final SoundPlaybackMessage.Play play = levelSound(wrapper.user(), sound, wrapper.read(BedrockTypes.STRING), position);
            if (play != null) MultiStatePackets.reply(wrapper.user(), SoundPlaybackMessage.CHANNEL, SoundPlaybackMessage.TYPE, play);
        });
        // Sound definition, position in eighths of a block, volume, pitch; the loop count, range
        // check, handle and playback position that follow are not played.
        protocol.registerClientbound(ClientboundBedrockPackets.PLAY_SOUND, null, wrapper -> {
            wrapper.cancel();
            final String name = wrapper.read(BedrockTypes.STRING);
            final PlaySound sound = new PlaySound(name, wrapper.read(BedrockTypes.BLOCK_POSITION), wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE));
            MultiStatePackets.reply(wrapper.user(), SoundPlaybackMessage.CHANNEL, SoundPlaybackMessage.TYPE,
                    new SoundPlaybackMessage.Play(sound, name, soundSource(wrapper.user().get(ResourcePackStorage.class), name)));
        });
        // Sound definition, all sounds, the music too.
        protocol.registerClientbound(ClientboundBedrockPackets.STOP_SOUND, null, wrapper -> {
            wrapper.cancel();
            MultiStatePackets.reply(wrapper.user(), SoundPlaybackMessage.CHANNEL, SoundPlaybackMessage.TYPE,
                    new SoundPlaybackMessage.Stop(wrapper.read(BedrockTypes.STRING), wrapper.read(Types.BOOLEAN), wrapper.read(Types.BOOLEAN)));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SPAWN_PARTICLE_EFFECT, null, wrapper -> {
            wrapper.cancel();
            final SpawnParticleEffect effect = wrapper.read(SpawnParticleEffect.TYPE);
            final Entity actor = effect.actorUniqueId() == -1L ? null : wrapper.user().get(EntityTracker.class).getEntityByUid(effect.actorUniqueId());
            if (effect.actorUniqueId() != -1L && actor == null) return;
            MultiStatePackets.reply(wrapper.user(), NativeParticlePlaybackMessage.CHANNEL, NativeParticlePlaybackMessage.TYPE, new NativeParticlePlaybackMessage(effect,
                    effect.position(), actor != null ? new NativeParticlePlaybackMessage.Actor(actor.javaId(), actor.javaUuid()) : null, new byte[0]));
        });
    }

    /**
     * An actor of a Java type from the mapping data; one with none is an actor of the server's
     * packs.
     */
    private static Entity actor(final long uniqueId, final long runtimeId, final String identifier) {
        final String javaIdentifier = BedrockProtocol.MAPPINGS.getBedrockToJavaEntities().get(identifier);
        final EntityTypes26_3 javaType = javaIdentifier != null ? EntityTypes26_3.byIdentifier(javaIdentifier) : null;
        final Entity entity;
        if (javaType == null) {
            entity = new CustomEntity(uniqueId, runtimeId, (int) runtimeId, UUID.randomUUID(), CUSTOM_ENTITY_TYPE);
        } else if (javaType.isOrHasParent(EntityTypes26_3.LIVING_ENTITY)) {
            entity = new LivingEntity(uniqueId, runtimeId, (int) runtimeId, UUID.randomUUID(), javaType);
        } else {
            entity = new Entity(uniqueId, runtimeId, (int) runtimeId, UUID.randomUUID(), javaType);
        }
        entity.setIdentifier(identifier);
        return entity;
    }

    /**
     * Reads the links of an add packet, then tracks the actor (in place of one with its ids),
     * spawns its Java entity, publishes it and applies its links.
     */
    private static void spawn(final PacketWrapper wrapper, final Entity entity) {
        final UserConnection user = wrapper.user();
        final List<long[]> links = new ArrayList<>();
        for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) links.add(readLink(wrapper));
        final EntityTracker tracker = user.get(EntityTracker.class);
        for (final Entity replaced : new Entity[]{tracker.getEntityByRid(entity.runtimeId()), tracker.getEntityByUid(entity.uniqueId())}) {
            if (replaced != null && !(replaced instanceof ClientPlayerEntity) && replaced != entity) {
                tracker.removeNativeActor(replaced);
                removeJavaEntity(user, replaced);
            }
        }
        tracker.addEntity(entity);
        addJavaEntity(user, entity);
        tracker.publishNativeActor(entity);
        for (final long[] link : links) link(user, link);
    }

    private static void addJavaEntity(final UserConnection user, final Entity entity) {
        final Position3f position = entity.javaPosition();
        final PacketWrapper spawn = PacketWrapper.create(ClientboundPackets26_3.ADD_ENTITY, user);
        spawn.write(Types.VAR_INT, entity.javaId());
        spawn.write(Types.UUID, entity.javaUuid());
        spawn.write(Types.VAR_INT, entity.javaType().getId());
        spawn.write(Types.DOUBLE, (double) position.x());
        spawn.write(Types.DOUBLE, (double) position.y());
        spawn.write(Types.DOUBLE, (double) position.z());
        spawn.write(Types.BYTE, (byte) 0); // No movement
        spawn.write(Types.BYTE, javaAngle(entity.rotation().x()));
        spawn.write(Types.BYTE, javaAngle(entity.rotation().y()));
        spawn.write(Types.BYTE, javaAngle(entity.rotation().z()));
        spawn.write(Types.VAR_INT, 0); // Data
        spawn.send(BedrockProtocol.class);
    }

    /**
     * The actor data entries (id, type, legacy type, value) and the properties; the flags become
     * the entity's flags, the ids the tracker knows are kept.
     */
    private static void readData(final PacketWrapper wrapper, final Entity entity) {
        for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
            final int id = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final int typeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            wrapper.read(Types.UNSIGNED_BYTE); // Legacy type
            if (typeId == BLOCK_POSITION_TYPE) {
                for (int axis = 0; axis < 3; axis++) wrapper.read(BedrockTypes.VAR_INT);
                continue;
            }
            EntityDataTypesBedrock type = null;
            for (final EntityDataTypesBedrock candidate : EntityDataTypesBedrock.values()) {
                if (candidate.typeId() == typeId) type = candidate;
            }
            if (type == null) throw new IllegalArgumentException("Unknown actor data type " + typeId);
            final Object value = wrapper.read(type.type());
            final ActorDataIds known = ActorDataIds.getByValue(id);
            if (id == FLAGS || id == FLAGS_EXTENDED) {
                for (int bit = 0; bit < Long.SIZE; bit++) {
                    final ActorFlags flag = ActorFlags.getByValue((id == FLAGS ? 0 : Long.SIZE) + bit);
                    if (flag == null) continue;
                    if ((((Long) value) >>> bit & 1L) != 0L) entity.entityFlags().add(flag);
                    else entity.entityFlags().remove(flag);
                }
            } else if (known != null) {
                entity.metadata().put(known, new EntityData(id, type, value));
            }
        }
        // Integer (int, bool and enum) then float properties by index into the actor type's list.
        final List<CompoundTag> properties = wrapper.user().get(EntityTracker.class).propertyDefinitions().getOrDefault(entity.identifier(), List.of());
        for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
            final int index = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final int value = wrapper.read(BedrockTypes.VAR_INT);
            if (index >= properties.size()) continue;
            final CompoundTag property = properties.get(index);
            entity.properties().put(property.getString("name", ""), switch (property.getInt("type", PROPERTY_INT)) {
                case PROPERTY_BOOLEAN -> value != 0;
                case PROPERTY_ENUM -> property.getListTag("enum", StringTag.class).get(value).getValue();
                default -> value;
            });
        }
        for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
            final int index = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final float value = wrapper.read(BedrockTypes.FLOAT_LE);
            if (index < properties.size()) entity.properties().put(properties.get(index).getString("name", ""), value);
        }
    }

    /**
     * Ridden unique id, rider unique id, type, then the immediate and rider-initiated flags and
     * the angular velocity.
     */
    private static long[] readLink(final PacketWrapper wrapper) {
        final long[] link = {wrapper.read(BedrockTypes.VAR_LONG), wrapper.read(BedrockTypes.VAR_LONG), wrapper.read(Types.UNSIGNED_BYTE)};
        wrapper.read(Types.BOOLEAN); // Immediate
        wrapper.read(Types.BOOLEAN); // Rider initiated
        wrapper.read(BedrockTypes.FLOAT_LE); // Angular velocity
        return link;
    }

    /**
     * A rider mounts (the driver first) or leaves its vehicle; the Java client gets the vehicle's
     * passengers and the vehicle prediction follows the client player's mount.
     */
    private static void link(final UserConnection user, final long[] link) {
        final EntityTracker tracker = user.get(EntityTracker.class);
        final Entity vehicle = tracker.getEntityByUid(link[0]);
        final Entity rider = tracker.getEntityByUid(link[1]);
        if (vehicle == null || rider == null) return;
        vehicle.passengers().remove(Long.valueOf(rider.uniqueId()));
        if (link[2] == LINK_REMOVE) {
            if (rider.mountEntityRuntimeId() == vehicle.runtimeId()) rider.setMountEntityRuntimeId(-1L);
        } else {
            if (link[2] == LINK_RIDER) vehicle.passengers().addFirst(rider.uniqueId());
            else vehicle.passengers().add(rider.uniqueId());
            rider.setMountEntityRuntimeId(vehicle.runtimeId());
        }
        final int[] passengers = vehicle.passengers().stream().map(tracker::getEntityByUid).filter(passenger -> passenger != null).mapToInt(Entity::javaId).toArray();
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.SET_PASSENGERS, user);
        packet.write(Types.VAR_INT, vehicle.javaId());
        packet.write(Types.VAR_INT_ARRAY_PRIMITIVE, passengers);
        packet.send(BedrockProtocol.class);
        user.get(VehiclePredictionStorage.class).refresh();
    }

    /**
     * Another player's move goes to the client's interpolation first, then as the Java move it
     * stands for: a rotation alone, or the position.
     */
    private static void movePlayer(final UserConnection user, final Entity entity, final Position3f position, final Position3f rotation, final int mode,
                                   final boolean onGround, final boolean riding) {
        entity.setPosition(position);
        entity.setRotation(rotation);
        final NativeActorMessage.Snapshot snapshot = entity.nativeActorSnapshot();
        final Position3f java = entity.javaPosition();
        final boolean rotationOnly = mode == MOVE_PLAYER_ROTATION;
        final RemotePlayerMovement.JavaTarget target = rotationOnly
                ? new RemotePlayerMovement.JavaTarget(false, 0D, 0D, 0D, angle(javaAngle(rotation.y())), angle(javaAngle(rotation.x())), onGround)
                : new RemotePlayerMovement.JavaTarget(true, java.x(), java.y(), java.z(), rotation.y(), rotation.x(), onGround);
        if (snapshot != null) {
            MultiStatePackets.reply(user, RemotePlayerMovement.CHANNEL, RemotePlayerMovement.TYPE, new RemotePlayerMovement(entity.javaId(), entity.javaUuid(),
                    snapshot.lifetime(), mode, riding, position, rotation, entity.eyeOffset(), (short) 0, 0L, onGround, target));
        }
        if (!rotationOnly) {
            sendJavaPosition(user, entity, onGround);
            return;
        }
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.MOVE_ENTITY_ROT, user);
        packet.write(Types.VAR_INT, entity.javaId());
        packet.write(Types.BYTE, javaAngle(rotation.y()));
        packet.write(Types.BYTE, javaAngle(rotation.x()));
        packet.write(Types.BOOLEAN, onGround);
        packet.send(BedrockProtocol.class);
    }

    /**
     * The fishing hook events (approach, bite, tease) of a tracked hook become the client's
     * fishing effects, with the fish position from the hook's data.
     */
    static void fishingEvent(final UserConnection user, final long runtimeId, final int event) {
        final Entity hook = user.get(EntityTracker.class).getEntityByRid(runtimeId);
        if (hook == null || event < FISH_HOOK_POSITION || event > FISH_HOOK_TEASE) return;
        MultiStatePackets.reply(user, NativeFishingEvent.CHANNEL, NativeFishingEvent.TYPE,
                NativeFishingEvent.fromMetadata(hook.javaId(), hook.javaUuid(), NativeFishingEvent.Kind.fromId(event), hook.metadata()));
    }

    /**
     * The sound definition a level sound event plays, from the sounds.json of the highest pack
     * that names it: the actor's own events, the individual events, then the actors' defaults.
     */
    private static SoundPlaybackMessage.Play levelSound(final UserConnection user, final String event, final String actor, final Position3f position) {
        final ResourcePackStorage packs = user.get(ResourcePackStorage.class);
        for (final ResourcePack pack : packs.getPackStackTopToBottom()) {
            if (!pack.content().contains("sounds.json")) continue;
            final JsonObject sounds = pack.content().getJson("sounds.json");
            JsonElement entry = member(sounds, "entity_sounds", "entities", actor.substring(actor.indexOf(':') + 1), "events", event);
            if (entry == null) entry = member(sounds, "individual_event_sounds", "events", event);
            if (entry == null) entry = member(sounds, "entity_sounds", "defaults", "events", event);
            if (entry == null) continue;
            final JsonObject settings = entry.isJsonObject() ? entry.getAsJsonObject() : new JsonObject();
            final String definition = entry.isJsonPrimitive() ? entry.getAsString() : settings.has("sound") ? settings.get("sound").getAsString() : "";
            if (definition.isEmpty()) return null;
            return new SoundPlaybackMessage.Play(new PlaySound(definition, new BlockPosition((int) Math.floor(position.x() * 8F), (int) Math.floor(position.y() * 8F),
                    (int) Math.floor(position.z() * 8F)), middle(settings.get("volume")), middle(settings.get("pitch"))), event, soundSource(packs, definition));
        }
        return null;
    }

    /**
     * The Java sound source of a sound definition's category; master when it has none.
     */
    private static int soundSource(final ResourcePackStorage packs, final String definition) {
        final JsonObject settings = packs.getSounds().soundDefinitions().get(definition);
        return Math.max(0, SOUND_SOURCES.indexOf(settings != null && settings.has("category") ? settings.get("category").getAsString() : ""));
    }

    private static JsonElement member(final JsonObject root, final String... path) {
        JsonElement current = root;
        for (final String key : path) {
            if (current == null || !current.isJsonObject()) return null;
            current = current.getAsJsonObject().get(key);
        }
        return current;
    }

    /**
     * A value, or the middle of a [minimum, maximum] range; 1 when absent.
     */
    private static float middle(final JsonElement value) {
        if (value == null) return 1F;
        if (!value.isJsonArray()) return value.getAsFloat();
        return (value.getAsJsonArray().get(0).getAsFloat() + value.getAsJsonArray().get(value.getAsJsonArray().size() - 1).getAsFloat()) / 2F;
    }

    /**
     * The skin of another player goes to the client in fragments.
     */
    public static void sendSkin(final UserConnection user, final UUID player, final SkinData skin) {
        final ClientPlayerEntity local = user.get(EntityTracker.class).getClientPlayer();
        final Pair<Long, String> listed = user.get(PlayerListStorage.class).getPlayer(player);
        if (player.equals(user.getProtocolInfo().getUuid()) || local != null && listed != null && listed.key() == local.uniqueId()) return;
        if (!user.get(ChannelStorage.class).hasChannel(NativeSkinFragment.CHANNEL)) return;
        NativeSkinFragment.split(player, false, NativeSkinFragment.encode(skin), fragment -> MultiStatePackets.reply(user, NativeSkinFragment.CHANNEL, NativeSkinFragment.TYPE, fragment));
    }

    /**
     * The client may attack native actors by their identity once it takes their identities and
     * picking; it is told whether the attack channel is open.
     */
    static void refreshAttackCapability(final UserConnection user) {
        final ChannelStorage channels = user.get(ChannelStorage.class);
        final boolean enable = NativeActorMessage.hasIdentityChannel(channels::hasChannel) && channels.hasChannel(NativeActorPickingMessage.CHANNEL);
        final PacketWrapper register = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        register.write(Types.STRING, enable ? "minecraft:register" : "minecraft:unregister");
        register.write(Types.REMAINING_BYTES, "viabedrock:actor_attack".getBytes(StandardCharsets.UTF_8));
        register.send(BedrockProtocol.class);
    }

    /**
     * The actor's picking boxes from its hitbox data. When they change, the Java interaction
     * entities of the old boxes go, each box gets one where it stands, sized to it, and the client
     * gets them as the actor's picking parts; the boxes are not padded.
     */
    public static void sendPicking(final UserConnection user, final Entity entity) {
        final List<NativeActorHitboxes.Box> boxes = NativeActorHitboxes.read(entity.metadata().get(ActorDataIds.HITBOX));
        if (boxes.equals(entity.hitboxes()) || entity.position() == null) return;
        if (!entity.hitboxProxies().isEmpty()) {
            final PacketWrapper remove = PacketWrapper.create(ClientboundPackets26_3.REMOVE_ENTITIES, user);
            remove.write(Types.VAR_INT_ARRAY_PRIMITIVE, entity.hitboxProxies().stream().mapToInt(Entity::javaId).toArray());
            remove.send(BedrockProtocol.class);
            entity.hitboxProxies().clear();
        }
        entity.setHitboxes(boxes);
        final List<NativeActorPickingMessage.Part> parts = new ArrayList<>();
        for (final NativeActorHitboxes.Box box : boxes) {
            final Entity proxy = new Entity(0L, 0L, user.get(EntityTracker.class).nextProxyJavaId(), UUID.randomUUID(), EntityTypes26_3.INTERACTION);
            proxy.setPosition(box.interactionPosition(entity.position()));
            addJavaEntity(user, proxy);
            final PacketWrapper data = PacketWrapper.create(ClientboundPackets26_3.SET_ENTITY_DATA, user);
            data.write(Types.VAR_INT, proxy.javaId());
            data.write(Types.UNSIGNED_BYTE, INTERACTION_WIDTH);
            data.write(Types.VAR_INT, JAVA_FLOAT);
            data.write(Types.FLOAT, box.interactionWidth());
            data.write(Types.UNSIGNED_BYTE, INTERACTION_HEIGHT);
            data.write(Types.VAR_INT, JAVA_FLOAT);
            data.write(Types.FLOAT, box.dimensions().y());
            data.write(Types.UNSIGNED_BYTE, JAVA_DATA_END);
            data.send(BedrockProtocol.class);
            entity.hitboxProxies().add(proxy);
            parts.add(new NativeActorPickingMessage.Part(proxy.javaUuid(), box.dimensions().x(), box.dimensions().y(), box.dimensions().z()));
        }
        MultiStatePackets.reply(user, NativeActorPickingMessage.CHANNEL, NativeActorPickingMessage.TYPE,
                new NativeActorPickingMessage.Snapshot(entity.javaUuid(), entity.nativeActorSnapshot().lifetime(), 0F, parts));
    }

    /**
     * Removes the actor's Java entity with its picking proxies.
     */
    private static void removeJavaEntity(final UserConnection user, final Entity entity) {
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.REMOVE_ENTITIES, user);
        packet.write(Types.VAR_INT_ARRAY_PRIMITIVE, IntStream.concat(IntStream.of(entity.javaId()), entity.hitboxProxies().stream().mapToInt(Entity::javaId)).toArray());
        packet.send(BedrockProtocol.class);
    }

    /**
     * The Java position sync: position, no movement, yaw and pitch; the picking proxies follow
     * the actor.
     */
    private static void sendJavaPosition(final UserConnection user, final Entity entity, final boolean onGround) {
        final Position3f position = entity.javaPosition();
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.ENTITY_POSITION_SYNC, user);
        packet.write(Types.VAR_INT, entity.javaId());
        packet.write(Types.DOUBLE, (double) position.x());
        packet.write(Types.DOUBLE, (double) position.y());
        packet.write(Types.DOUBLE, (double) position.z());
        for (int axis = 0; axis < 3; axis++) packet.write(Types.DOUBLE, 0D);
        packet.write(Types.FLOAT, entity.rotation().y());
        packet.write(Types.FLOAT, entity.rotation().x());
        packet.write(Types.BOOLEAN, onGround);
        packet.send(BedrockProtocol.class);
        for (int i = 0; i < entity.hitboxProxies().size(); i++) {
            entity.hitboxProxies().get(i).setPosition(entity.hitboxes().get(i).interactionPosition(entity.position()));
            sendJavaPosition(user, entity.hitboxProxies().get(i), onGround);
        }
    }

    /**
     * Degrees from 256ths of a turn.
     */
    private static float angle(final byte angle) {
        return angle * 360F / 256F;
    }

    private static byte javaAngle(final float degrees) {
        return (byte) Math.floor(degrees * 256F / 360F);
    }

    private EntityPackets() {
    }

}

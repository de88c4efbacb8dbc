/*
 * Translates the Bedrock server's updates about the client player into Java packets and into
 * replies sent through MultiStatePackets. register hooks four clientbound Bedrock packets and
 * cancels each one, so none is forwarded as is. Each handler reads every field, then passes the
 * values to a private helper or handles them in place. The helpers look up the client player in
 * the EntityTracker and drop the update when there is no player or its runtime id differs.
 * Corrections and motions are tied to client frames through timing, which reads the shared
 * PlayerPredictionStorage at the moment the server packet arrives. sendJavaPosition,
 * sendFlightMovement and playerHurt are package-visible so the other packet classes can use them.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import net.draberia.viabedrock.api.model.ActorMotionCommand;
import net.draberia.viabedrock.api.model.FlightMovementContext;
import net.draberia.viabedrock.api.model.MovementCorrectionTiming;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.NativeUiHurtEvent;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.UnderwaterMovementAttribute;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The client player's own state from the server: movement corrections, movement effects and
 * motion bound to the client's prediction frames, flight and underwater movement, health and
 * hunger, and the hurt event of the native UI.
 */
public final class PlayerPackets {

    /**
     * Attribute names matched in playerAttributes: the first three together fill the Java health
     * packet, and the last feeds the underwater reply.
     */
    private static final String HEALTH = "minecraft:health";
    private static final String HUNGER = "minecraft:player.hunger";
    private static final String SATURATION = "minecraft:player.saturation";
    private static final String UNDERWATER_MOVEMENT = "minecraft:underwater_movement";
    /** The prediction type of a player correction; 1 corrects a vehicle. */
    private static final short PLAYER_PREDICTION = 0;
    /** Java's relative flags for the yaw and pitch: a correction leaves the view as it is. */
    private static final int RELATIVE_ROTATION = 1 << 3 | 1 << 4;

    public static void register(final BedrockProtocol protocol) {
        // Prediction type, position, motion, rotation, angular velocity, on ground, tick. The Java
        // position update with the same teleport id lets the client replay from the corrected tick.
        protocol.registerClientbound(ClientboundBedrockPackets.CORRECT_PLAYER_MOVE_PREDICTION, null, wrapper -> {
            // Cancelling first means every early return below drops the Bedrock packet instead of
            // forwarding it.
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final short type = wrapper.read(Types.UNSIGNED_BYTE);
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final Position3f motion = wrapper.read(BedrockTypes.POSITION_3F);
            final Position2f rotation = wrapper.read(BedrockTypes.POSITION_2F);
            final Float angularVelocity = wrapper.read(BedrockTypes.OPTIONAL_FLOAT_LE);
            final boolean onGround = wrapper.read(Types.BOOLEAN);
            final long tick = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
            // Vehicle corrections, and corrections that arrive before the player has a native
            // actor snapshot, are dropped only after all fields have been read.
            if (type != PLAYER_PREDICTION || player == null || player.nativeActorSnapshot() == null) return;
            // A fresh teleport id is taken once and used by both the correction reply and the Java
            // position packet.
            final int teleportId = player.nextTeleportId();
            // The position goes into the reply as read, at eye height, with the eye offset
            // alongside it; only sendJavaPosition converts it to the feet.
            MultiStatePackets.reply(user, PlayerCorrection.CHANNEL, PlayerCorrection.TYPE, new PlayerCorrection(player.javaId(), player.javaUuid(),
                    player.nativeActorSnapshot().lifetime(), teleportId, -1L, timing(user, tick), position, motion, rotation, angularVelocity, player.eyeOffset(), 0F, onGround));
            // sendJavaPosition writes 0 for yaw and pitch, so the rotation flags are what keep the
            // Java client's own view.
            sendJavaPosition(user, player, teleportId, position, motion, RELATIVE_ROTATION);
        });
        // The Bedrock server has no answer to the position updates of the translator.
        protocol.cancelServerbound(ServerboundPackets26_3.ACCEPT_TELEPORTATION);
        // Runtime id, effect type, duration, tick.
        protocol.registerClientbound(ClientboundBedrockPackets.MOVEMENT_EFFECT, null, wrapper -> {
            wrapper.cancel();
            // The runtime id is resolved against every tracked entity, not only the client player,
            // so effects on other entities are forwarded too.
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            final int type = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final int duration = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final long tick = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            // An unknown runtime id drops the effect after its fields are read.
            if (entity == null) return;
            final PlayerPredictionStorage predictions = wrapper.user().get(PlayerPredictionStorage.class);
            // Unlike timing, which maps tick + 1, this maps the effect's own tick to a client
            // frame and adds the current input state.
            MultiStatePackets.reply(wrapper.user(), MovementEffect.CHANNEL, MovementEffect.TYPE, new MovementEffect(entity.javaId(), type, duration, tick,
                    predictions.clientFrame(tick), predictions.inputTick(), predictions.inputFrame(), predictions.oldestInputTick()));
        });
        // Runtime id, motion, tick.
        protocol.registerClientbound(ClientboundBedrockPackets.SET_ENTITY_MOTION, null, wrapper -> {
            wrapper.cancel();
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final Position3f motion = wrapper.read(BedrockTypes.POSITION_3F);
            final long tick = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            // Only motions of the client player go further; playerMotion drops all others.
            playerMotion(wrapper.user(), runtimeId, motion, tick);
        });
        // Runtime id, attributes (range, current value, defaults, name, modifiers), tick.
        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_ATTRIBUTES, null, wrapper -> {
            wrapper.cancel();
            final ClientPlayerEntity player = wrapper.user().get(EntityTracker.class).getClientPlayer();
            // The runtime id is read only when a player exists, and attributes of any other entity
            // are dropped unread.
            if (player == null || player.runtimeId() != wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG)) return;
            playerAttributes(wrapper, player);
        });
    }

    /**
     * The flight attributes of the client player's abilities: its vertical fly speed under its
     * mode, with Bedrock's own friction and drag.
     */
    static void sendFlightMovement(final UserConnection user) {
        final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
        if (player == null) return;
        // The fly speed comes from the abilities stored at call time, so a call made after an
        // abilities update reflects the new speed.
        MultiStatePackets.reply(user, FlightMovementContext.CHANNEL, FlightMovementContext.TYPE, new FlightMovementContext(player.javaId(), player.gameType().getValue(),
                user.get(GameSessionStorage.class).getLevelGameType().getValue(), player.abilities().getFloatValue(AbilitiesIndex.VerticalFlySpeed), false, 1F, 1F));
    }

    /**
     * A motion of the client player goes to the client's replay at the frame of its tick; a
     * motion at tick 0 has no frame.
     */
    private static void playerMotion(final UserConnection user, final long runtimeId, final Position3f motion, final long tick) {
        final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
        // The lifetime in the command comes from the native actor snapshot, so motions that arrive
        // before the snapshot exists are dropped.
        if (player == null || player.runtimeId() != runtimeId || player.nativeActorSnapshot() == null || tick == 0) return;
        MultiStatePackets.reply(user, ActorMotionCommand.CHANNEL, ActorMotionCommand.TYPE,
                new ActorMotionCommand(player.javaId(), player.javaUuid(), player.nativeActorSnapshot().lifetime(), -1L, timing(user, tick), motion));
    }

    /**
     * Health, hunger and saturation become the Java health; the underwater movement speed goes
     * to the client's water movement.
     */
    private static void playerAttributes(final PacketWrapper wrapper, final ClientPlayerEntity player) {
        // Set when any of the three health names appears, so only one SET_HEALTH is sent per
        // packet even when all three change.
        boolean health = false;
        // Null means the packet had no underwater attribute; if the name repeats, the last value
        // wins.
        Float underwater = null;
        // Every field of every attribute must be read in order, even unused ones, because the next
        // attribute starts right after the last modifier.
        for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
            wrapper.read(BedrockTypes.FLOAT_LE); // Minimum
            wrapper.read(BedrockTypes.FLOAT_LE); // Maximum
            final float value = wrapper.read(BedrockTypes.FLOAT_LE);
            for (int j = 0; j < 3; j++) wrapper.read(BedrockTypes.FLOAT_LE); // Default minimum, maximum and value
            final String name = wrapper.read(BedrockTypes.STRING);
            for (int j = 0, modifiers = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); j < modifiers; j++) {
                wrapper.read(BedrockTypes.STRING); // Id
                wrapper.read(BedrockTypes.STRING); // Name
                wrapper.read(BedrockTypes.FLOAT_LE); // Amount
                wrapper.read(BedrockTypes.INT_LE); // Operation
                wrapper.read(BedrockTypes.INT_LE); // Operand
                wrapper.read(Types.BOOLEAN); // Serializable
            }
            // All attributes are stored on the player, not only the four named ones, so later
            // attribute() lookups see them.
            player.setAttribute(name, value);
            health |= name.equals(HEALTH) || name.equals(HUNGER) || name.equals(SATURATION);
            if (name.equals(UNDERWATER_MOVEMENT)) underwater = value;
        }
        final UserConnection user = wrapper.user();
        // The Java packet needs all three values, so any not in this packet come from earlier
        // stored ones. For example, health 14 alone gives 14, the stored hunger (or 20) and the
        // stored saturation (or 5).
        if (health) {
            final PacketWrapper javaHealth = PacketWrapper.create(ClientboundPackets26_3.SET_HEALTH, user);
            javaHealth.write(Types.FLOAT, player.attribute(HEALTH, 20F));
            // The cast truncates a fractional hunger, so 19.7 becomes 19.
            javaHealth.write(Types.VAR_INT, (int) player.attribute(HUNGER, 20F));
            javaHealth.write(Types.FLOAT, player.attribute(SATURATION, 5F));
            javaHealth.send(BedrockProtocol.class);
        }
        if (underwater != null) {
            MultiStatePackets.reply(user, UnderwaterMovementAttribute.CHANNEL, UnderwaterMovementAttribute.TYPE, new UnderwaterMovementAttribute(player.javaId(), underwater));
        }
    }

    /**
     * Places the Java player at a Bedrock position (at the eyes) with the motion, the yaw and pitch
     * 0 unless the flags keep them.
     */
    static void sendJavaPosition(final UserConnection user, final ClientPlayerEntity player, final int teleportId, final Position3f position,
                                 final Position3f motion, final int relative) {
        final PacketWrapper javaPosition = PacketWrapper.create(ClientboundPackets26_3.PLAYER_POSITION, user);
        javaPosition.write(Types.VAR_INT, teleportId);
        javaPosition.write(Types.DOUBLE, (double) position.x());
        // Bedrock positions are at eye height; subtracting the eye offset gives the feet. For
        // example, y 65.62 with an offset of 1.62 gives 64.0.
        javaPosition.write(Types.DOUBLE, (double) (position.y() - player.eyeOffset()));
        javaPosition.write(Types.DOUBLE, (double) position.z());
        javaPosition.write(Types.DOUBLE, (double) motion.x());
        javaPosition.write(Types.DOUBLE, (double) motion.y());
        javaPosition.write(Types.DOUBLE, (double) motion.z());
        // These zeros take effect only when the relative flags leave yaw or pitch absolute.
        javaPosition.write(Types.FLOAT, 0F); // Yaw
        javaPosition.write(Types.FLOAT, 0F); // Pitch
        javaPosition.write(Types.INT, relative);
        javaPosition.send(BedrockProtocol.class);
    }

    /**
     * A hurt event of the client player reaches the native UI with the player's lifetime.
     */
    static void playerHurt(final UserConnection user, final long runtimeId, final int event, final int cause) {
        final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
        // Besides matching the client player and having a snapshot for the lifetime, only events
        // that NativeUiHurtEvent.isHurt accepts are sent.
        if (player == null || player.runtimeId() != runtimeId || player.nativeActorSnapshot() == null || !NativeUiHurtEvent.isHurt(event)) return;
        MultiStatePackets.reply(user, NativeUiHurtEvent.CHANNEL, NativeUiHurtEvent.TYPE, new NativeUiHurtEvent(player.nativeActorSnapshot().lifetime(), event, cause));
    }

    /**
     * Binds a server tick to the client's frames: the newest input the server had, the start of
     * the input history and the frame that followed the tick.
     */
    private static MovementCorrectionTiming timing(final UserConnection user, final long tick) {
        final PlayerPredictionStorage predictions = user.get(PlayerPredictionStorage.class);
        // The input tick, frame and oldest tick are read when the server packet is handled, not
        // when its tick happened.
        return new MovementCorrectionTiming(tick, predictions.inputTick(), predictions.inputFrame(), predictions.oldestInputTick(), predictions.clientFrame(tick + 1L));
    }

    /**
     * Only static members; never instantiated.
     */
    private PlayerPackets() {
    }

}

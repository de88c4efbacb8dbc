/*
 * Holds one MovementEffectTimeline and two maps keyed by entity id, all static and shared across
 * the whole client. register declares the prediction payload as serverbound and three state
 * payloads as clientbound. On each connection INIT, it clears the state and installs receivers
 * that accept data only for that connection while it targets Bedrock; DISCONNECT of the current
 * connection clears the state again. completeFrame advances the timeline and BedrockPhysicalReplay
 * together, and the effect queries read the timeline as of the last completed frame, or as of the
 * frame a replay supplies.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.draberia.viabedrock.api.model.FlightMovementContext;
import net.draberia.viabedrock.api.model.MovementEffectTimeline;

/**
 * The client's movement frame counter and the server's movement state per actor: boosts from
 * {@code movement_effect_v3}, flight attributes and underwater speed. One frame is one sent
 * player prediction.
 */
public final class BedrockMovementEffects {

    /**
     * Its frame ids are the ones completeFrame returns. The boost and swim queries read it one
     * frame behind the open frame.
     */
    private static final MovementEffectTimeline TIMELINE = new MovementEffectTimeline();
    /**
     * Holds the latest flight context per entity id; a new payload replaces the earlier one as a
     * whole.
     */
    private static final Map<Integer, FlightMovementContext> FLIGHT = new HashMap<>();
    /**
     * Holds the underwater speed per entity id, boxed so that an entity with no entry reads as
     * null.
     */
    private static final Map<Integer, Float> UNDERWATER = new HashMap<>();

    private BedrockMovementEffects() {
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(PlayerPredictionPayload.TYPE, PlayerPredictionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MovementEffectPayload.TYPE, MovementEffectPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FlightMovementPayload.TYPE, FlightMovementPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(UnderwaterMovementPayload.TYPE, UnderwaterMovementPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            // Clearing happens before the receivers are installed, so no payload of the new
            // connection is wiped by it.
            clear();
            ClientPlayNetworking.registerReceiver(MovementEffectPayload.TYPE, (payload, context) -> {
                if (context.client().getConnection() == listener && BedrockInputPermissions.isBedrockConnection()) {
                    TIMELINE.accept(payload.effect());
                }
            });
            ClientPlayNetworking.registerReceiver(FlightMovementPayload.TYPE, (payload, context) -> {
                if (context.client().getConnection() == listener && BedrockInputPermissions.isBedrockConnection()) {
                    FLIGHT.put(payload.context().entityId(), payload.context());
                }
            });
            ClientPlayNetworking.registerReceiver(UnderwaterMovementPayload.TYPE, (payload, context) -> {
                if (context.client().getConnection() == listener && BedrockInputPermissions.isBedrockConnection()) {
                    UNDERWATER.put(payload.attribute().entityId(), payload.attribute().speed());
                }
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            // A disconnect of a connection that is no longer current leaves the newer connection's
            // state alone.
            if (client.getConnection() == null || client.getConnection() == listener) {
                clear();
            }
        });
    }

    private static void clear() {
        TIMELINE.clear();
        FLIGHT.clear();
        UNDERWATER.clear();
    }

    /**
     * Completes the frame of this tick in the effect timeline and the physics history, then opens
     * the next one. Returns the completed frame, or -1 without a player.
     */
    public static long completeFrame() {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return -1L;
        }
        // Opens frame 0 on the first call; otherwise the frame opened by the previous call is open.
        TIMELINE.beginFrame();
        // Example: on the first call, frame 0 is opened and completed here, so 0 is returned and
        // frame 1 is opened; the next call completes and returns 1.
        final long frame = TIMELINE.completeFrame();
        // The physics history completes the same id as the timeline, and begin receives the next
        // id, so the two counters stay in step.
        BedrockPhysicalReplay.complete(frame);
        TIMELINE.beginFrame();
        BedrockPhysicalReplay.begin(player, frame + 1L);
        return frame;
    }

    /**
     * During replay, the frame before the one being replayed.
     */
    private static long completedFrame() {
        // frameId is the open frame, so subtracting one gives the last completed frame. For
        // example, with frame 5 open, effects are read as of frame 4 unless a replay supplies its
        // own frame.
        return PhysicalReplayContext.completedFrame(TIMELINE.frameId() - 1L);
    }

    /**
     * The player's flight attributes under its current mode, or null when the server sent none.
     */
    public static FlightMovementContext flightContext(final int entityId) {
        // The raw entry, which may be null, goes through BedrockPlayerModes to be resolved for the
        // current mode.
        return BedrockPlayerModes.flightContext(FLIGHT.get(entityId));
    }

    public static Float underwaterSpeed(final int entityId) {
        // Returns null, not a default speed, for an entity that has received no underwater speed.
        return UNDERWATER.get(entityId);
    }

    public static float swimSpeedMultiplier(final int entityId, final boolean swimming) {
        return TIMELINE.swimSpeedMultiplier(entityId, swimming, completedFrame());
    }

    public static boolean hasGlideBoost(final int entityId) {
        return TIMELINE.hasGlideBoost(entityId, completedFrame());
    }

    public static boolean hasGeyserBoost(final int entityId) {
        return TIMELINE.hasGeyserBoost(entityId, completedFrame());
    }

    public static void replayCorrections() {
        TIMELINE.replayCorrections();
    }

    public static void capturePhysicalValues(final int entityId, final PhysicalState.Builder state) {
        // Stores the timeline's values for the entity in the replay state under EFFECTS, together
        // with a callback that hands those values back to the timeline on restore.
        state.capture(Field.EFFECTS, TIMELINE.captureValues(entityId), values -> TIMELINE.restoreValues(entityId, values));
    }

    /**
     * The predicate tells which entity ids count as predicted.
     */
    public static long pendingPhysicalFrame(final IntPredicate predicted) {
        return TIMELINE.pendingPhysicalFrame(predicted);
    }

    public static void applyPhysicalCommands(final long frame, final IntPredicate predicted) {
        TIMELINE.applyPhysicalCommands(frame, predicted);
    }

    public static void finishPhysicalReplay(final IntPredicate predicted) {
        TIMELINE.finishPhysicalReplay(predicted);
    }

    /**
     * The physics history is gone, so the effect values are replayed on their own.
     */
    public static void replayValuesWithoutRetainedPhysics() {
        TIMELINE.replayCorrections();
    }

    /**
     * The single key under which the timeline's values are kept in a PhysicalState.
     */
    private enum Field {
        EFFECTS
    }
}

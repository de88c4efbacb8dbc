/*
 * Buffers Bedrock player correction frames and actor motion frames for the current connection, and
 * hands a correction to the physical replay only when a Java movement packet is matched to it. The
 * matching happens through consumePlayer (by teleport id) or consumeVehicle (by vehicle position
 * and rotation). register also registers the player mode handlers first. The shared tracker is
 * cleared on each connection init, on disconnect of the active connection, and whenever a consume
 * runs outside a Bedrock connection.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.PositionAndRotation;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerCorrectionTracker;
import net.draberia.viabedrock.protocol.model.Position3f;

/*
 * Correction frames arrive asynchronously. This adapter applies them only after
 * the frame and the corresponding Java movement packet have been matched.
 */
public final class BedrockPlayerCorrections {

    private static final PlayerCorrectionTracker TRACKER = new PlayerCorrectionTracker();

    private BedrockPlayerCorrections() {
    }

    public static void register() {
        BedrockPlayerModes.register();
        PayloadTypeRegistry.clientboundPlay().register(PlayerCorrectionPayload.TYPE, PlayerCorrectionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ActorMotionPayload.TYPE, ActorMotionPayload.CODEC);

        // Receivers are registered inside INIT, so each lambda captures its own listener. The
        // identity check drops payloads arriving through a listener that is no longer the client's
        // connection.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            TRACKER.clear();
            ClientPlayNetworking.registerReceiver(ActorMotionPayload.TYPE, (payload, context) -> {
                if (context.client().getConnection() == listener && BedrockInputPermissions.isBedrockConnection()) {
                    BedrockPhysicalReplay.motion(payload.command());
                }
            });
            ClientPlayNetworking.registerReceiver(PlayerCorrectionPayload.TYPE, (payload, context) -> {
                if (context.client().getConnection() == listener && BedrockInputPermissions.isBedrockConnection()) {
                    TRACKER.accept(payload.correction());
                }
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            // A null connection also counts as gone. A disconnect from an older listener while a
            // newer one is live leaves the newer connection's buffered frames alone.
            if (client.getConnection() == null || client.getConnection() == listener) {
                TRACKER.clear();
            }
        });
    }

    /**
     * Returns the correction matched to the teleport id only if it was passed to the replay. It
     * returns null when nothing matched or the connection is not Bedrock.
     */
    public static PlayerCorrection consumePlayer(final int teleportId) {
        final PlayerCorrection correction = TRACKER.consumePlayer(teleportId);
        return submit(correction) ? correction : null;
    }

    /**
     * The packet's double position is narrowed to floats so it can be compared with the Bedrock
     * float position. Yaw and then pitch follow. The result is true only when a correction matched
     * and was replayed.
     */
    public static boolean consumeVehicle(final ClientboundMoveVehiclePacket packet) {
        final PositionAndRotation target = packet.movingTo();
        final var position = target.position();
        return submit(TRACKER.consumeVehicle(
            new Position3f((float) position.x, (float) position.y, (float) position.z),
            target.yRot(),
            target.xRot()
        ));
    }

    private static boolean submit(final PlayerCorrection correction) {
        // The connection check comes before the null check, so a consume on a non-Bedrock
        // connection flushes all buffered frames and never replays even a matched correction.
        if (!BedrockInputPermissions.isBedrockConnection()) {
            TRACKER.clear();
            return false;
        }
        if (correction == null) {
            return false;
        }
        BedrockPhysicalReplay.correct(correction);
        return true;
    }

}

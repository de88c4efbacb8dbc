/*
 * Buffers Bedrock remote-player movement frames and pairs them with the Java entity movement
 * packets the client later handles. The tracker is tied to one connection and one client level.
 * INIT binds the connection and leaves the level unset. bindWorld clears the tracker whenever the
 * client's level object changes, so frames from one world never match packets from another. Both
 * consume methods clear the tracker and return null when the connection is not Bedrock or is not
 * the bound one.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.world.entity.Entity;
import net.draberia.viabedrock.api.model.RemotePlayerMovement;
import net.draberia.viabedrock.api.model.RemotePlayerMovementTracker;

public final class BedrockRemotePlayerMovement {

    private static final RemotePlayerMovementTracker TRACKER = new RemotePlayerMovementTracker();
    /**
     * Static state shared by the receiver and both consume methods. Level stays null until the
     * first frame or consume binds it.
     */
    private static ClientPacketListener connection;
    private static ClientLevel level;

    private BedrockRemotePlayerMovement() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay()
            .register(RemotePlayerMovementPayload.TYPE, RemotePlayerMovementPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            TRACKER.clear();
            connection = listener;
            level = null;
            ClientPlayNetworking.registerReceiver(RemotePlayerMovementPayload.TYPE, (payload, context) -> {
                // Requires both the stored connection and the client's current connection to be
                // the listener that registered this receiver.
                if (connection == listener
                    && context.client().getConnection() == listener
                    && BedrockInputPermissions.isBedrockConnection()) {
                    final Minecraft minecraft = context.client();
                    bindWorld(minecraft);
                    // A null level means the client has no world yet, so the frame is dropped
                    // rather than buffered.
                    if (level != null) {
                        TRACKER.accept(payload.movement());
                    }
                }
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            // Only the bound connection's disconnect resets state; a disconnect from any other
            // listener is ignored.
            if (connection == listener) {
                TRACKER.clear();
                connection = null;
                level = null;
            }
        });
    }

    private static void bindWorld(final Minecraft minecraft) {
        if (level != minecraft.level) {
            TRACKER.clear();
            level = minecraft.level;
        }
    }

    /**
     * Position sync packets carry an absolute end position, so the target is flagged true and
     * holds those coordinates. A null entity passes a null UUID and lifetime to the tracker.
     */
    public static RemotePlayerMovement consume(final ClientboundEntityPositionSyncPacket packet, final Entity entity) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (!BedrockInputPermissions.isBedrockConnection() || minecraft.getConnection() != connection) {
            TRACKER.clear();
            return null;
        }
        bindWorld(minecraft);
        final var end = packet.position().endPosition();
        return TRACKER.consume(
            packet.id(),
            new RemotePlayerMovement.JavaTarget(true, end.x, end.y, end.z, packet.yRot(), packet.xRot(), packet.onGround()),
            entity == null ? null : entity.getUUID(),
            entity == null ? null : BedrockActorState.liveLifetime(entity.getUUID())
        );
    }

    /**
     * Relative move packets are keyed by the entity's id, or -1 when the entity is unknown. The
     * target is flagged false with zero coordinates, so only rotation and ground state are
     * compared.
     */
    public static RemotePlayerMovement consume(final ClientboundMoveEntityPacket packet, final Entity entity) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (!BedrockInputPermissions.isBedrockConnection() || minecraft.getConnection() != connection) {
            TRACKER.clear();
            return null;
        }
        bindWorld(minecraft);
        return TRACKER.consume(
            entity == null ? -1 : entity.getId(),
            new RemotePlayerMovement.JavaTarget(false, 0, 0, 0, packet.getYRot(), packet.getXRot(), packet.isOnGround()),
            entity == null ? null : entity.getUUID(),
            entity == null ? null : BedrockActorState.liveLifetime(entity.getUUID())
        );
    }

}

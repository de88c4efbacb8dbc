/*
 * Registers the two vehicle prediction payload types and ties one shared prediction session to the
 * life of each play connection. When a connection starts, the session begins for its listener and
 * a receiver for incoming contexts is installed. When it disconnects, the session ends for that
 * listener. A context is only considered on a Bedrock connection, and when the session accepts it,
 * the physical replay is told that control changed. Reading the context and sampling a frame both
 * pass the player's connection, so the session answers for that listener only.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;

/**
 * The vehicle the server lets this client predict, and the per-frame samples of it.
 */
public final class BedrockVehiclePredictions {

    /**
     * One session serves every connection; each call names the listener it concerns.
     */
    private static final VehiclePredictionSession SESSION = new VehiclePredictionSession();

    private BedrockVehiclePredictions() {
    }

    public static void register() {
        // Both directions are registered once at startup, before any connection exists: samples go
        // out serverbound and contexts come in clientbound.
        PayloadTypeRegistry.serverboundPlay().register(VehiclePredictionPayload.TYPE, VehiclePredictionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VehiclePredictionContextPayload.TYPE, VehiclePredictionContextPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            SESSION.begin(listener);
            ClientPlayNetworking.registerReceiver(VehiclePredictionContextPayload.TYPE, (payload, context) -> {
                // A new vehicle identity ends the lease of commands scheduled for the old one.
                if (BedrockInputPermissions.isBedrockConnection() && SESSION.accept(listener, payload.context())) {
                    BedrockPhysicalReplay.controlChanged();
                }
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> SESSION.end(listener));
    }

    public static VehiclePredictionContext context(final LocalPlayer player) {
        return SESSION.context(player.connection);
    }

    /**
     * The driven vehicle's state for this frame, or null when the player drives nothing the
     * server lets it predict.
     */
    public static VehiclePrediction capture(final LocalPlayer player, final long frame) {
        final Entity mount = player.getVehicle();
        // The mount's actor state is looked up by its UUID; with no mount, null is passed and the
        // session decides the result.
        return SESSION.sample(player.connection, player, mount == null ? null : BedrockActorState.state(mount.getUUID()), frame);
    }
}

/*
 * Sends the player's chosen Bedrock appearance to the server as a live skin-change request and
 * waits for the server's confirmation. register adds the outgoing fragment and incoming result
 * payload types. Each new connection gets a receiver that passes results to SESSION, and each
 * disconnect is reported to SESSION. request opens a pending confirmation under a fresh random id,
 * hands the skin to BedrockPlayerSkins for the local profile, then sends the encoded skin as
 * fragments. It returns the future that a later result payload completes.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.draberia.viabedrock.api.model.NativeSkinChange;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.protocol.model.SkinData;

public final class BedrockSkinChange {
    /**
     * Pending confirmations are keyed by the underlying network Connection, the same key that
     * begin, complete and disconnect receive.
     */
    private static final SkinChangeSession<Connection> SESSION = new SkinChangeSession<>();

    private BedrockSkinChange() {}

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(NativeSkinChangePayload.TYPE, NativeSkinChangePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeSkinChangeResultPayload.TYPE, NativeSkinChangeResultPayload.CODEC);

        // A receiver is installed per connection on INIT, and each result is handled on the client
        // thread.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(NativeSkinChangeResultPayload.TYPE, (payload, context) ->
                client.execute(() -> {
                    // A result is applied only if its listener is still the client's current
                    // connection, so a reply arriving after a reconnect is ignored.
                    if (client.getConnection() == listener) {
                        SESSION.complete(listener.getConnection(), payload.result().request(), payload.result().confirmed());
                    }
                })));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> SESSION.disconnect(listener.getConnection()));
    }

    /// Returns `null` when no live Bedrock connection can receive the request.
    public static CompletableFuture<Boolean> request(final BedrockAppearanceStore.Appearance appearance) {
        final Minecraft client = Minecraft.getInstance();
        final ClientPacketListener listener = client.getConnection();
        // Returns null when there is no connection or player, or when the server has not
        // advertised the skin-change channel.
        if (listener == null || client.player == null || !ClientPlayNetworking.canSend(NativeSkinChangePayload.TYPE)) return null;
        final Connection owner = listener.getConnection();
        final UUID request = UUID.randomUUID();
        // The confirmation is registered before any fragment is sent, so a quick reply already has
        // a pending entry to complete.
        final CompletableFuture<Boolean> confirmation = SESSION.begin(owner, request);
        try {
            // Non-persona appearances use the vanilla skin geometry; personas pass an empty geometry.
            final SkinData skin = appearance.skinData(appearance.persona() == null ? BedrockVanillaSkins.geometry().toString() : "");
            final byte[] encoded = NativeSkinFragment.encode(skin);
            BedrockPlayerSkins.accept(owner, listener.getLocalGameProfile().id(), skin);
            NativeSkinChange.split(request, encoded, fragment -> ClientPlayNetworking.send(new NativeSkinChangePayload(fragment)));
        } catch (final RuntimeException error) {
            SESSION.complete(owner, request, false);
            ViaFabricPlusBedrock.impl().logger().warn("Could not request live Bedrock skin", error);
        }
        return confirmation;
    }
}

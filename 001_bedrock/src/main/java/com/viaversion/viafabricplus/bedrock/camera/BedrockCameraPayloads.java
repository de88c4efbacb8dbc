/*
 * Registers a clientbound payload type for each camera and locator bar channel, and routes every
 * decoded translator record to the class that shows it. A generic helper builds each payload type
 * and codec from a channel name and a ViaVersion type, then attaches a receiver at every
 * connection init, bound to that connection's listener. Connection init and disconnect both queue
 * a reset of camera position, field of view, shakes and locator bar on the client thread.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import com.viaversion.viafabricplus.bedrock.hud.BedrockLocatorBar;
import com.viaversion.viaversion.api.type.Type;

import java.util.function.BiConsumer;

import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraFovState;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.api.model.CameraSplineState;
import net.draberia.viabedrock.api.model.CameraTrackingState;
import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The server camera's payloads and the locator bar's: each hands the translator's record to the
 * class that shows it. Camera, field of view, shakes and locator bar start and end every
 * connection cleared.
 */
public final class BedrockCameraPayloads {

    private BedrockCameraPayloads() {
    }

    /**
     * Must run before any connection starts, because receivers are only attached when a
     * connection's init event fires.
     */
    public static void register() {
        receive(CameraPositionState.CHANNEL, CameraPositionState.TYPE, (listener, state) -> BedrockCameraPosition.accept(state));
        receive(CameraTrackingState.CHANNEL, CameraTrackingState.TYPE, (listener, state) -> BedrockCameraPosition.accept(state));
        receive(CameraSplineState.CHANNEL, CameraSplineState.TYPE, (listener, state) -> BedrockCameraPosition.accept(state));
        receive(CameraFollowState.CHANNEL, CameraFollowState.TYPE, (listener, state) -> BedrockCameraPosition.accept(state));
        // A null or non-finite degrees value sends the view back to the Java projection.
        receive(CameraFovState.CHANNEL, CameraFovState.TYPE, (listener, fov) -> BedrockCameraFov.set(fov.degrees(), fov.easeSeconds()));
        // No shake stops every running one.
        receive(CameraShakeState.CHANNEL, CameraShakeState.TYPE, (listener, shake) -> {
            if (shake == null) BedrockCameraShake.stop();
            else BedrockCameraShake.accept(shake);
        });
        // The locator bar receives the connection of the listener that took the packet.
        receive(LocatorBarSnapshot.CHANNEL, LocatorBarSnapshot.TYPE, (listener, snapshot) -> BedrockLocatorBar.accept(listener.getConnection(), snapshot));
        // The reset is queued through client.execute, so it runs on the client thread. These init
        // hooks are registered after the receivers' hooks, so they run after them.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> client.execute(BedrockCameraPayloads::clear));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> client.execute(BedrockCameraPayloads::clear));
    }

    /**
     * Registers the channel's codec, and on each connection a receiver that hands the decoded
     * record on with that connection's listener.
     */
    private static <T> void receive(final String channel, final Type<T> codec, final BiConsumer<ClientPacketListener, T> receiver) {
        // The payload's identity is the parsed channel name.
        final CustomPacketPayload.Type<Payload<T>> type = new CustomPacketPayload.Type<>(Identifier.parse(channel));
        final StreamCodec<RegistryFriendlyByteBuf, Payload<T>> payloadCodec = CustomPacketPayload.codec(
            (payload, buffer) -> codec.write(buffer, payload.value()),
            buffer -> new Payload<>(type, codec.read(buffer))
        );
        // Each codec is registered once, for the client's play phase.
        PayloadTypeRegistry.clientboundPlay().register(type, payloadCodec);
        ClientPlayConnectionEvents.INIT.register((listener, client) ->
            ClientPlayNetworking.registerReceiver(type, (payload, context) -> receiver.accept(listener, payload.value())));
    }

    private static void clear() {
        BedrockCameraPosition.clear();
        // A zero ease time makes the next frame show the Java projection immediately.
        BedrockCameraFov.set(null, 0.0F);
        BedrockCameraShake.stop();
        BedrockLocatorBar.clear();
    }

    /**
     * A translator record on its channel.
     */
    private record Payload<T>(CustomPacketPayload.Type<Payload<T>> type, T value) implements CustomPacketPayload {
    }
}

/*
 * Sends furnace recipe-book option changes to the translator over a custom payload channel.
 * register binds the codec in both directions and installs a receiver on every play connection.
 * change then checks through available that the given connection is the one in use and that the
 * channel may be sent on, and only then sends.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeFurnaceOptions;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;

/**
 * Asks the translator to change a furnace family's recipe-book options. Available only while the
 * translator announces the furnace options channel on the live connection.
 */
public final class BedrockFurnacePreferences {
    private BedrockFurnacePreferences() {
    }

    public static void register() {
        // Registered both ways with the same codec, since the payload is both sent and received on
        // this channel.
        PayloadTypeRegistry.serverboundPlay().register(Payload.TYPE, Payload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payload.TYPE, Payload.CODEC);
        // The translator offers the channel only to a client that takes its updates; the cooking
        // screen reads the options from its own cooking updates, so nothing more is kept here.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(Payload.TYPE, (payload, context) -> {
        }));
    }

    static boolean available(final Connection connection) {
        final var listener = Minecraft.getInstance().getConnection();
        // The given connection must be the live one behind the client's listener and still
        // connected, and the remote side must have announced the channel.
        return connection != null && listener != null && listener.getConnection() == connection && connection.isConnected()
            && ClientPlayNetworking.canSend(Payload.TYPE);
    }

    /**
     * False when the options cannot be sent on this connection.
     */
    static boolean change(final Connection connection, final FurnaceOptions options) {
        if (!available(connection)) return false;
        // send goes out on the client's current connection, which available has just matched to
        // the argument.
        ClientPlayNetworking.send(new Payload(options));
        return true;
    }

    public record Payload(FurnaceOptions options) implements CustomPacketPayload {
        /**
         * Taken from the options model's channel, so the payload and the model name the same
         * channel.
         */
        public static final String CHANNEL = NativeFurnaceOptions.CHANNEL;
        public static final Type<Payload> TYPE = new Type<>(Identifier.parse(CHANNEL));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> NativeFurnaceOptions.TYPE.write(buffer, payload.options),
            buffer -> new Payload(NativeFurnaceOptions.TYPE.read(buffer))
        );

        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }
}

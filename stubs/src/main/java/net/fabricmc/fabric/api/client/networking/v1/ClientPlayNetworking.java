// Stand-in for the mod loader API's net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking: payload receivers and sending on the play connection.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Set;

import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {

    private ClientPlayNetworking() {
    }

    /** Registers a receiver for the current connection; false when the channel already has one. */
    public static <T extends CustomPacketPayload> boolean registerReceiver(final CustomPacketPayload.Type<T> type, final PlayPayloadHandler<T> handler) {
        // Fabric refuses a receiver for a channel that has no registered payload type. This stub
        // has no such check and takes the receiver.
        return ClientNetworking.registerReceiver(type, handler);
    }

    /** The channels that have a receiver on the current connection. */
    public static Set<Identifier> getReceived() {
        return ClientNetworking.received();
    }

    /** Whether the server announced that it accepts this channel. */
    public static boolean canSend(final CustomPacketPayload.Type<?> type) {
        return ClientNetworking.canSend(type.id());
    }

    /** Encodes the payload with its registered codec and hands it to the connection. */
    public static void send(final CustomPacketPayload payload) {
        ClientNetworking.send(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {

        void receive(T payload, Context context);
    }

    public interface Context {

        Minecraft client();

        LocalPlayer player();
    }
}

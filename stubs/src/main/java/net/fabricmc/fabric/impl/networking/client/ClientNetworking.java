// Stand-in for the mod loader's client networking internals: the state of the play connection, driven by the host.
package net.fabricmc.fabric.impl.networking.client;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The host opens a connection with {@link #connect}, passes the server's channel announcements to {@link #channels},
 * each received custom payload to {@link #receive}, and drains what the mod sent from {@link #SENT}.
 */
public final class ClientNetworking {

    /** Payloads sent by the mod, encoded, in order. */
    public static final Queue<Sent> SENT = new ConcurrentLinkedQueue<>();

    private static final Map<Identifier, ClientPlayNetworking.PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Set<Identifier> SENDABLE = ConcurrentHashMap.newKeySet();
    private static volatile boolean connected;
    private static volatile ClientPacketListener listener;
    private static volatile Minecraft client;

    private ClientNetworking() {
    }

    /** Starts a play connection: drops the previous one's receivers and channels, then fires INIT. */
    public static void connect(final ClientPacketListener handler, final Minecraft minecraft) {
        RECEIVERS.clear();
        SENDABLE.clear();
        listener = handler;
        client = minecraft;
        connected = true;
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(handler, minecraft);
    }

    /** The connection is ready: fires JOIN. */
    public static void join() {
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, ClientNetworking::send, client);
    }

    /** The server registered (or unregistered) the channels it accepts. */
    public static void channels(final List<Identifier> channels, final boolean registered) {
        if (registered) {
            SENDABLE.addAll(channels);
            ServerboundPlayChannelEvents.REGISTER.invoker().onChannelRegister(listener, ClientNetworking::send, client, channels);
        } else {
            channels.forEach(SENDABLE::remove);
            ServerboundPlayChannelEvents.UNREGISTER.invoker().onChannelUnregister(listener, ClientNetworking::send, client, channels);
        }
    }

    /** Decodes a received payload with its clientbound codec and runs its receiver; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static boolean receive(final Identifier channel, final byte[] body) {
        final ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload> handler =
            (ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        final StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec = PayloadTypeRegistry.clientboundPlay().get(channel);
        if (handler == null || codec == null) {
            return false;
        }
        // The buffer gets null where the game's play connection gives its registry access, so a
        // codec that needs registries has none here.
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(body), null);
        final CustomPacketPayload payload = codec.decode(buffer);
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Payload " + channel + " has " + buffer.readableBytes() + " extra bytes");
        }
        final Minecraft minecraft = client;
        // The receiver runs at once on the caller's thread, while Fabric runs play receivers on
        // the client's main thread.
        handler.receive(payload, new ClientPlayNetworking.Context() {
            @Override
            public Minecraft client() {
                return minecraft;
            }

            @Override
            public LocalPlayer player() {
                return minecraft.player;
            }
        });
        return true;
    }

    /** Ends the connection: fires DISCONNECT and forgets its receivers and channels. */
    public static void disconnect() {
        connected = false;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(listener, client);
        listener = null;
        RECEIVERS.clear();
        SENDABLE.clear();
    }

    public static boolean registerReceiver(final CustomPacketPayload.Type<?> type, final ClientPlayNetworking.PlayPayloadHandler<?> handler) {
        if (!connected) {
            throw new IllegalStateException("Cannot register a receiver while not in game");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The channels that have a receiver on the current connection. */
    public static Set<Identifier> received() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public static boolean canSend(final Identifier channel) {
        return connected && SENDABLE.contains(channel);
    }

    @SuppressWarnings("unchecked")
    public static void send(final CustomPacketPayload payload) {
        if (!connected) {
            throw new IllegalStateException("Cannot send packets while not in game");
        }
        final Identifier channel = payload.type().id();
        final StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
            (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.serverboundPlay().get(channel);
        if (codec == null) {
            throw new IllegalArgumentException("Payload " + channel + " is not registered for sending");
        }
        final ByteBuf buffer = Unpooled.buffer();
        try {
            codec.encode(new RegistryFriendlyByteBuf(buffer, null), payload);
            SENT.add(new Sent(channel, ByteBufUtil.getBytes(buffer)));
        } finally {
            buffer.release();
        }
    }

    /** One sent payload: its channel and encoded body. */
    public record Sent(Identifier channel, byte[] body) {
    }
}

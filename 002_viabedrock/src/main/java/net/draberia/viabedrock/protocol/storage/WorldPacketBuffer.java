/*
 * Holds Bedrock clientbound world packets as copied byte arrays in a bounded first-in, first-out
 * queue, and replays them later through PacketFactory. awaitClient stores the buffer on the
 * connection and drains it after a client sync. release clears holdsAll and replays what was held.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Queue;
import java.util.function.BiConsumer;

import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;

public final class WorldPacketBuffer implements StorableObject {

    /**
     * Together with MAX_PACKETS, this caps the queue: queue throws once either limit would be
     * passed.
     */
    private static final int MAX_BYTES = 64 * 1024 * 1024;
    private static final int MAX_PACKETS = 10_000;

    private final Queue<Packet> packets = new ArrayDeque<>();
    private int bytes;
    private boolean holdsAll;

    public static WorldPacketBuffer holdingAll() {
        final WorldPacketBuffer buffer = new WorldPacketBuffer();
        buffer.holdsAll = true;
        return buffer;
    }

    public boolean holdsAll() {
        return this.holdsAll;
    }

    public void release(final UserConnection user) {
        this.release((type, payload) -> replay(user, type, payload));
    }

    void release(final BiConsumer<ClientboundBedrockPackets, byte[]> receiver) {
        this.holdsAll = false;
        // Move the held packets aside so packets queued while replaying stay in this buffer
        final WorldPacketBuffer held = new WorldPacketBuffer();
        this.drain(held::queue);
        held.drain(receiver);
    }

    public void awaitClient(final UserConnection user) {
        user.put(this);
        user.get(PacketSyncStorage.class).syncWithClient(() -> {
            // The identity check stops a stale callback from draining after the stored buffer was
            // removed or replaced by another instance.
            if (!user.getChannel().isActive() || user.get(WorldPacketBuffer.class) != this) return;
            user.remove(WorldPacketBuffer.class);
            this.drain(user);
        });
    }

    public void queue(final ClientboundBedrockPackets type, final byte[] payload) {
        // Comparing against the remaining room avoids int overflow in bytes + length; with 60 MiB
        // held, a 5 MiB payload exceeds the 4 MiB left and throws.
        if (this.packets.size() == MAX_PACKETS || payload.length > MAX_BYTES - this.bytes) {
            throw new IllegalStateException("World packets exceeded the Java initialization buffer");
        }
        // The payload is cloned, so later changes to the caller's array don't alter the queued
        // bytes.
        this.packets.add(new Packet(Objects.requireNonNull(type), payload.clone()));
        this.bytes += payload.length;
    }

    public void drain(final UserConnection user) {
        this.drain((type, payload) -> replay(user, type, payload));
    }

    public void drain(final BiConsumer<ClientboundBedrockPackets, byte[]> receiver) {
        Packet packet;
        while ((packet = this.packets.poll()) != null) {
            // The count is lowered before the receiver runs, so it stays consistent if the
            // receiver queues more packets here.
            this.bytes -= packet.payload.length;
            receiver.accept(packet.type, packet.payload);
        }
    }

    private static void replay(final UserConnection user, final ClientboundBedrockPackets type, final byte[] payload) {
        // The finally block releases the wrapper even if the replay throws.
        final ByteBuf input = Unpooled.wrappedBuffer(payload);
        try {
            PacketFactory.replayClientbound(PacketWrapper.create(type, input, user));
        } finally {
            input.release();
        }
    }

    public int packetCount() {
        return this.packets.size();
    }

    private record Packet(ClientboundBedrockPackets type, byte[] payload) {
    }
}

// Stand-in for the protocol library's UserConnection: one client's connection with its storages, its
// protocol pipeline, and the packets sent out in each direction (kept in queues the host drains).
package com.viaversion.viaversion.api.connection;

import com.viaversion.viaversion.api.protocol.Protocol;
import com.viaversion.viaversion.api.protocol.packet.Direction;
import com.viaversion.viaversion.api.protocol.packet.PacketType;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class UserConnection {

    /**
     * A packet that left the pipeline: its type and its body (without the packet id).
     */
    public record Packet(PacketType type, byte[] data) {
    }

    private final Map<Class<?>, StorableObject> storages = new ConcurrentHashMap<>();
    private final ProtocolInfo protocolInfo = new ProtocolInfo();
    /** Ordered from the client side to the server side. */
    private final List<Protocol> protocols = new ArrayList<>();
    private final Queue<Packet> toClient = new ArrayDeque<>();
    private final Queue<Packet> toServer = new ArrayDeque<>();
    private final Channel channel;
    private final boolean clientSide;

    public UserConnection(final Channel channel) {
        this(channel, false);
    }

    public UserConnection(final Channel channel, final boolean clientSide) {
        this.channel = channel;
        this.clientSide = clientSide;
    }

    @SuppressWarnings("unchecked")
    public <T extends StorableObject> T get(final Class<T> type) {
        return (T) this.storages.get(type);
    }

    public boolean has(final Class<? extends StorableObject> type) {
        return this.storages.containsKey(type);
    }

    /**
     * Stores the object under its own class, replacing (and notifying) any previous one.
     */
    public void put(final StorableObject object) {
        final StorableObject previous = this.storages.put(object.getClass(), object);
        if (previous != null && previous != object) previous.onRemove();
    }

    @SuppressWarnings("unchecked")
    public <T extends StorableObject> T remove(final Class<T> type) {
        final StorableObject removed = this.storages.remove(type);
        if (removed != null) removed.onRemove();
        return (T) removed;
    }

    public void clearStoredObjects() {
        for (final Class<?> type : List.copyOf(this.storages.keySet())) {
            final StorableObject removed = this.storages.remove(type);
            if (removed != null) removed.onRemove();
        }
    }

    public ProtocolInfo getProtocolInfo() {
        return this.protocolInfo;
    }

    public Channel getChannel() {
        return this.channel;
    }

    public boolean isClientSide() {
        return this.clientSide;
    }

    /**
     * Adds a protocol on the server side of the pipeline and lets it set up this connection.
     */
    public void addProtocol(final Protocol protocol) {
        this.protocols.add(protocol);
        protocol.init(this);
    }

    public List<Protocol> getProtocols() {
        return List.copyOf(this.protocols);
    }

    /**
     * Runs a packet from the server through every protocol; what is left reaches the client queue.
     */
    public void receiveClientbound(final PacketType type, final ByteBuf data) {
        this.transform(PacketWrapper.create(type, data, this), Direction.CLIENTBOUND, this.protocols.size());
    }

    /**
     * Runs a packet from the client through every protocol; what is left reaches the server queue.
     */
    public void receiveServerbound(final PacketType type, final ByteBuf data) {
        this.transform(PacketWrapper.create(type, data, this), Direction.SERVERBOUND, -1);
    }

    /**
     * Runs the packet through the protocols past the given index in its direction (towards the
     * client for clientbound, towards the server for serverbound), then queues it unless cancelled.
     */
    public void transform(final PacketWrapper wrapper, final Direction direction, final int from) {
        if (direction == Direction.CLIENTBOUND) {
            for (int i = from - 1; i >= 0 && !wrapper.isCancelled(); i--) this.protocols.get(i).transform(direction, wrapper);
        } else {
            for (int i = from + 1; i < this.protocols.size() && !wrapper.isCancelled(); i++) this.protocols.get(i).transform(direction, wrapper);
        }
        if (wrapper.isCancelled()) return;
        final Packet packet = new Packet(wrapper.getPacketType(), wrapper.toByteArray());
        synchronized (this) {
            (direction == Direction.CLIENTBOUND ? this.toClient : this.toServer).add(packet);
        }
    }

    public int protocolIndex(final Class<? extends Protocol> type) {
        for (int i = 0; i < this.protocols.size(); i++) {
            if (type.isInstance(this.protocols.get(i))) return i;
        }
        throw new IllegalArgumentException(type.getSimpleName() + " is not in the pipeline");
    }

    /**
     * Takes the next packet sent towards the client, or null.
     */
    public synchronized Packet pollClientbound() {
        return this.toClient.poll();
    }

    /**
     * Takes the next packet sent towards the server, or null.
     */
    public synchronized Packet pollServerbound() {
        return this.toServer.poll();
    }

    public boolean isActive() {
        return this.channel == null || this.channel.isActive();
    }

}

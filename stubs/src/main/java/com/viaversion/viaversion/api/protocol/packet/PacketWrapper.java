// Stand-in for the protocol library's PacketWrapper: a packet being translated. Reads consume the
// incoming body; writes build the outgoing one, which ends with whatever input was left unread.
package com.viaversion.viaversion.api.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.Protocol;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

public final class PacketWrapper {

    private record Part(Type<?> type, Object value) {
    }

    private final List<Part> output = new ArrayList<>();
    private final ByteBuf input;
    private final UserConnection user;
    private PacketType packetType;
    private boolean cancelled;

    private PacketWrapper(final PacketType packetType, final ByteBuf input, final UserConnection user) {
        this.packetType = packetType;
        this.input = input;
        this.user = user;
    }

    /**
     * A new packet with no input.
     */
    public static PacketWrapper create(final PacketType packetType, final UserConnection user) {
        return new PacketWrapper(packetType, null, user);
    }

    /**
     * A packet whose body is read from the given buffer.
     */
    public static PacketWrapper create(final PacketType packetType, final ByteBuf input, final UserConnection user) {
        return new PacketWrapper(packetType, input, user);
    }

    /**
     * A new packet with no input on the same connection.
     */
    public PacketWrapper create(final PacketType packetType) {
        return new PacketWrapper(packetType, null, this.user);
    }

    public <T> T read(final Type<T> type) {
        if (this.input == null) throw new IllegalStateException("This packet has no input to read " + type);
        return type.read(this.input);
    }

    public <T> void write(final Type<T> type, final T value) {
        this.output.add(new Part(type, value));
    }

    public <T> T passthrough(final Type<T> type) {
        final T value = this.read(type);
        this.write(type, value);
        return value;
    }

    /**
     * The index-th value written so far with the given type.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(final Type<T> type, final int index) {
        int seen = 0;
        for (final Part part : this.output) {
            if (part.type == type && seen++ == index) return (T) part.value;
        }
        throw new IndexOutOfBoundsException("No " + type + " written at index " + index);
    }

    public <T> void set(final Type<T> type, final int index, final T value) {
        int seen = 0;
        for (int i = 0; i < this.output.size(); i++) {
            if (this.output.get(i).type == type && seen++ == index) {
                this.output.set(i, new Part(type, value));
                return;
            }
        }
        throw new IndexOutOfBoundsException("No " + type + " written at index " + index);
    }

    /**
     * Drops what was written so far (the unread input stays).
     */
    public void clearPacket() {
        this.output.clear();
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public UserConnection user() {
        return this.user;
    }

    public PacketType getPacketType() {
        return this.packetType;
    }

    public void setPacketType(final PacketType packetType) {
        this.packetType = packetType;
    }

    /**
     * Writes the written values, then the unread input.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void writeToBuffer(final ByteBuf buffer) {
        // No packet id is written before the values, unlike the library's wrapper, which first
        // writes the packet type's id as a VarInt, so these bytes hold only the packet body.
        for (final Part part : this.output) ((Type) part.type).write(buffer, part.value);
        if (this.input != null) buffer.writeBytes(this.input, this.input.readerIndex(), this.input.readableBytes());
    }

    public byte[] toByteArray() {
        final ByteBuf buffer = Unpooled.buffer();
        try {
            this.writeToBuffer(buffer);
            final byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        } finally {
            buffer.release();
        }
    }

    /**
     * Sends this packet towards the client through the protocols that come after the given one.
     */
    public void send(final Class<? extends Protocol> protocol) {
        this.user.transform(this.copyForSend(), Direction.CLIENTBOUND, this.index(protocol, 0));
    }

    /**
     * Sends this packet towards the server through the protocols that come after the given one.
     */
    public void sendToServer(final Class<? extends Protocol> protocol) {
        this.user.transform(this.copyForSend(), Direction.SERVERBOUND, this.index(protocol, this.user.getProtocols().size() - 1));
    }

    private int index(final Class<? extends Protocol> protocol, final int absent) {
        return this.user.getProtocols().stream().anyMatch(protocol::isInstance) ? this.user.protocolIndex(protocol) : absent;
    }

    private PacketWrapper copyForSend() {
        final PacketWrapper copy = new PacketWrapper(this.packetType, Unpooled.wrappedBuffer(this.toByteArray()), this.user);
        return copy;
    }

}

/*
 * Base for the protocol tests: each test gets a UserConnection over an embedded Netty channel,
 * plus helpers that write a packet body into a fresh buffer, run it through the connection in
 * either direction, and take results from its outgoing queues. The take helpers poll and discard
 * every packet until one matches, so their calls must follow the order the packets were produced;
 * asking for a later packet first loses the earlier ones.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketType;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.function.Consumer;

/**
 * A test's connection and what it sends on it from either side and takes from the queues.
 */
public abstract class ProtocolConnectionTest {

    /**
     * One connection per test instance; under JUnit's default per-method lifecycle no queued
     * packet carries over between tests.
     */
    protected final UserConnection user = new UserConnection(new EmbeddedChannel());

    /**
     * Runs a packet from the server with the written body through the connection.
     */
    protected void clientbound(final PacketType type, final Consumer<ByteBuf> body) {
        final ByteBuf buffer = Unpooled.buffer();
        // The body writer fills the buffer before the connection sees it.
        body.accept(buffer);
        this.user.receiveClientbound(type, buffer);
    }

    /**
     * Runs a packet from the client with the written body through the connection.
     */
    protected void serverbound(final PacketType type, final Consumer<ByteBuf> body) {
        final ByteBuf buffer = Unpooled.buffer();
        body.accept(buffer);
        this.user.receiveServerbound(type, buffer);
    }

    /**
     * The body of the next packet to the client of the type, skipping others.
     */
    protected ByteBuf next(final PacketType type) {
        // Packets of other types are consumed and lost; an empty queue ends the search with an
        // AssertionError that fails the test.
        for (UserConnection.Packet packet; (packet = this.user.pollClientbound()) != null; ) {
            if (packet.type() == type) return Unpooled.wrappedBuffer(packet.data());
        }
        throw new AssertionError("No " + type);
    }

    /**
     * The body of the next packet to the server of the type, skipping others.
     */
    protected ByteBuf nextServerbound(final PacketType type) {
        for (UserConnection.Packet packet; (packet = this.user.pollServerbound()) != null; ) {
            if (packet.type() == type) return Unpooled.wrappedBuffer(packet.data());
        }
        throw new AssertionError("No " + type);
    }

    /**
     * The next custom payload to the client on the channel, past its channel name.
     */
    protected ByteBuf payload(final String channel) {
        for (UserConnection.Packet packet; (packet = this.user.pollClientbound()) != null; ) {
            final ByteBuf body = Unpooled.wrappedBuffer(packet.data());
            // The channel name is read from every custom payload, so a returned buffer starts
            // right after it; other packets and channels are dropped.
            if (packet.type() == ClientboundPackets26_3.CUSTOM_PAYLOAD && Types.STRING.read(body).equals(channel)) return body;
        }
        throw new AssertionError("No " + channel);
    }

}

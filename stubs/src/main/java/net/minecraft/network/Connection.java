// Stand-in for the game's net.minecraft.network.Connection: the client's link to the server; sent packets queue up for the host.
package net.minecraft.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.protocol.Packet;

public class Connection {

    /** Packets sent, in order; the host drains and forwards them. */
    public final Queue<Packet<?>> sent = new ConcurrentLinkedQueue<>();
    private volatile boolean connected = true;

    public boolean isConnected() {
        return this.connected;
    }

    public void send(final Packet<?> packet) {
        if (this.connected) {
            this.sent.add(packet);
        }
    }

    public void disconnect() {
        this.connected = false;
    }
}

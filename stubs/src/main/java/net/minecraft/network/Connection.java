// Stand-in for the game's net.minecraft.network.Connection: the client's link to the server; sent packets queue up for the host.
package net.minecraft.network;

import com.viaversion.viafabricplus.injection.access.core.IConnection;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.protocol.Packet;

public class Connection implements IConnection {

    /** Packets sent, in order; the host drains and forwards them. */
    public final Queue<Packet<?>> sent = new ConcurrentLinkedQueue<>();
    private volatile boolean connected = true;
    private volatile UserConnection userConnection;

    public boolean isConnected() {
        return this.connected;
    }

    public void send(final Packet<?> packet) {
        // The game's Connection queues a packet sent while not connected; this stub drops it.
        if (this.connected) {
            this.sent.add(packet);
        }
    }

    public void disconnect() {
        this.connected = false;
    }

    /** The protocol library's connection the host opened on this link, or null. */
    @Override
    public UserConnection viaFabricPlus$getUserConnection() {
        return this.userConnection;
    }

    public void viaFabricPlus$setUserConnection(final UserConnection userConnection) {
        this.userConnection = userConnection;
    }
}

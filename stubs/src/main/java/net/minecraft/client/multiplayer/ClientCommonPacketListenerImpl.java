// Stand-in for the game's net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

/** The client's side of a connection in any phase after login: sends packets through it. */
public abstract class ClientCommonPacketListenerImpl {
    protected final Minecraft minecraft;
    protected final Connection connection;

    protected ClientCommonPacketListenerImpl(final Minecraft minecraft, final Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public Connection getConnection() {
        return this.connection;
    }

    public void send(final Packet<?> packet) {
        this.connection.send(packet);
    }
}

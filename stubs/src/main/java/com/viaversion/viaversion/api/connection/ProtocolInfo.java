// Stand-in for the protocol library's ProtocolInfo: the states and identity of one connection.
package com.viaversion.viaversion.api.connection;

import com.viaversion.viaversion.api.protocol.packet.State;

import java.util.UUID;

/**
 * Holds only the two states, the UUID and the username, while the library's ProtocolInfo also
 * carries the client and server protocol versions.
 */
public final class ProtocolInfo {

    private State clientState = State.HANDSHAKE;
    private State serverState = State.HANDSHAKE;
    private UUID uuid;
    private String username;

    public State getClientState() {
        return this.clientState;
    }

    public void setClientState(final State clientState) {
        this.clientState = clientState;
    }

    public State getServerState() {
        return this.serverState;
    }

    public void setServerState(final State serverState) {
        this.serverState = serverState;
    }

    /**
     * Sets both directions to the same state.
     */
    public void setState(final State state) {
        this.clientState = state;
        this.serverState = state;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public void setUuid(final UUID uuid) {
        this.uuid = uuid;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

}

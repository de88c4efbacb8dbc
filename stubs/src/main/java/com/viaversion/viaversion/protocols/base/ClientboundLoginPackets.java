// Stand-in for the protocol library's ClientboundLoginPackets: the Java edition's login packets from server to client. The id is the constant's position.
package com.viaversion.viaversion.protocols.base;

import com.viaversion.viaversion.api.protocol.packet.ClientboundPacketType;
import com.viaversion.viaversion.api.protocol.packet.State;

public enum ClientboundLoginPackets implements ClientboundPacketType {

    LOGIN_DISCONNECT, HELLO, LOGIN_FINISHED, LOGIN_COMPRESSION, CUSTOM_QUERY, COOKIE_REQUEST;

    @Override
    public int getId() {
        return this.ordinal();
    }

    @Override
    public String getName() {
        return this.name();
    }

    @Override
    public State state() {
        return State.LOGIN;
    }

}

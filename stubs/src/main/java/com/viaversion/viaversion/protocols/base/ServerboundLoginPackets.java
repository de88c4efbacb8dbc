// Stand-in for the protocol library's ServerboundLoginPackets: the Java edition's login packets from client to server. The id is the constant's position.
package com.viaversion.viaversion.protocols.base;

import com.viaversion.viaversion.api.protocol.packet.ServerboundPacketType;
import com.viaversion.viaversion.api.protocol.packet.State;

public enum ServerboundLoginPackets implements ServerboundPacketType {

    HELLO, KEY, CUSTOM_QUERY_ANSWER, LOGIN_ACKNOWLEDGED, COOKIE_RESPONSE;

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

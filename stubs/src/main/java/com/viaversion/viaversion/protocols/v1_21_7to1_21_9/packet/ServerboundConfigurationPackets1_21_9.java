// Stand-in for the protocol library's ServerboundConfigurationPackets1_21_9: the Java edition's configuration packets from client to server. The id is the constant's position.
package com.viaversion.viaversion.protocols.v1_21_7to1_21_9.packet;

import com.viaversion.viaversion.api.protocol.packet.ServerboundPacketType;
import com.viaversion.viaversion.api.protocol.packet.State;

public enum ServerboundConfigurationPackets1_21_9 implements ServerboundPacketType {

    CLIENT_INFORMATION, COOKIE_RESPONSE, CUSTOM_PAYLOAD, FINISH_CONFIGURATION, KEEP_ALIVE, PONG, RESOURCE_PACK, SELECT_KNOWN_PACKS, CUSTOM_CLICK_ACTION, ACCEPT_CODE_OF_CONDUCT;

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
        return State.CONFIGURATION;
    }

}

// Stand-in for the protocol library's ClientboundConfigurationPackets1_21_9: the Java edition's configuration packets from server to client. The id is the constant's position.
package com.viaversion.viaversion.protocols.v1_21_7to1_21_9.packet;

import com.viaversion.viaversion.api.protocol.packet.ClientboundPacketType;
import com.viaversion.viaversion.api.protocol.packet.State;

public enum ClientboundConfigurationPackets1_21_9 implements ClientboundPacketType {

    COOKIE_REQUEST, CUSTOM_PAYLOAD, DISCONNECT, FINISH_CONFIGURATION, KEEP_ALIVE, PING, RESET_CHAT, REGISTRY_DATA, RESOURCE_PACK_POP, RESOURCE_PACK_PUSH, STORE_COOKIE, TRANSFER, UPDATE_ENABLED_FEATURES, UPDATE_TAGS, SELECT_KNOWN_PACKS, CUSTOM_REPORT_DETAILS, SERVER_LINKS, CLEAR_DIALOG, SHOW_DIALOG, CODE_OF_CONDUCT;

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

// Stand-in for the protocol library's PacketType: a packet id with its direction and state.
package com.viaversion.viaversion.api.protocol.packet;

public interface PacketType {

    int getId();

    String getName();

    Direction direction();

    default State state() {
        return State.PLAY;
    }

}

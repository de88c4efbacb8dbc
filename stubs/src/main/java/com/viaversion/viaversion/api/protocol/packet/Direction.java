// Stand-in for the protocol library's Direction: which way a packet travels.
package com.viaversion.viaversion.api.protocol.packet;

public enum Direction {
    CLIENTBOUND, SERVERBOUND
}

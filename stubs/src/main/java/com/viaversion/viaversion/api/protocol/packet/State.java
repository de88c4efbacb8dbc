// Stand-in for the protocol library's State: the Java edition's connection phases.
package com.viaversion.viaversion.api.protocol.packet;

public enum State {
    HANDSHAKE, STATUS, LOGIN, CONFIGURATION, PLAY
}

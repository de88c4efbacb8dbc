/*
 * A socket address naming a NetherNet signalling endpoint by host and port, printed as a nethernet
 * URI. Both fields are kept as given, with no resolution or checks, and equality is by identity.
 */
package com.viaversion.viafabricplus.bedrock.protocoltranslator.network;

import java.net.SocketAddress;

/**
 * A server reached over NetherNet, found through the signalling endpoint at host and port (a
 * "nethernet://host:port" address).
 */
public final class NetherNetHttpAddress extends SocketAddress {

    private final String host;
    private final int port;

    public NetherNetHttpAddress(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    public String host() {
        return this.host;
    }

    public int port() {
        return this.port;
    }

    @Override
    public String toString() {
        return "nethernet://" + this.host + ":" + this.port;
    }

}

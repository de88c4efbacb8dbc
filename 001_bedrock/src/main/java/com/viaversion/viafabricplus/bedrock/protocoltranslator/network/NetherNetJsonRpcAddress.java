/*
 * A socket address naming a NetherNet peer by id alone. The id is stored unchecked and printed
 * after a nethernet-jsonrpc prefix, and equality is by identity.
 */
package com.viaversion.viafabricplus.bedrock.protocoltranslator.network;

import java.net.SocketAddress;

/**
 * A server reached over NetherNet by its NetherNet id, found through the JSON-RPC signalling
 * service.
 */
public final class NetherNetJsonRpcAddress extends SocketAddress {

    private final String id;

    public NetherNetJsonRpcAddress(final String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }

    @Override
    public String toString() {
        return "nethernet-jsonrpc:" + this.id;
    }

}

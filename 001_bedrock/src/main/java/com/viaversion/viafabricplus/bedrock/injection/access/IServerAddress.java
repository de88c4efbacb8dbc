/*
 * A getter and setter pair that let a parsed server address carry an extra SocketAddress alongside
 * its host and port.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import java.net.SocketAddress;

/**
 * The NetherNet transport a server address resolves to, or null for a plain address.
 */
public interface IServerAddress {
    SocketAddress viaFabricPlusBedrock$getNetherNetAddress();

    void viaFabricPlusBedrock$setNetherNetAddress(SocketAddress address);
}

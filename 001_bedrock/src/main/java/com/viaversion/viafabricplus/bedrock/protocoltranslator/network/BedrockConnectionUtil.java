/*
 * Refuses joins by NetherNet id. connectNetherNet always throws an IOException naming the address,
 * so the caller's usual connection-failure handling reports the join as failed.
 */
package com.viaversion.viafabricplus.bedrock.protocoltranslator.network;

import java.io.IOException;

/**
 * Connections the host's connection helper cannot open by address.
 */
public final class BedrockConnectionUtil {

    private BedrockConnectionUtil() {
    }

    /**
     * A NetherNet id is only reachable through a NetherNet (WebRTC) transport, which this client
     * does not have, so the join fails instead of connecting somewhere else.
     */
    public static void connectNetherNet(final NetherNetJsonRpcAddress address) throws IOException {
        throw new IOException("Cannot join " + address + ": no NetherNet transport is available");
    }

}

/*
 * Holds the protocol version the translator presents to the client, as one shared static constant.
 */
package net.draberia.viabedrock.protocol.data;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

public final class ProtocolConstants {

    /**
     * The Java protocol the translator speaks to the client.
     */
    public static final ProtocolVersion JAVA_VERSION = ProtocolVersion.v26_3;

    /**
     * Private so the class is never instantiated and serves only as a holder for constants.
     */
    private ProtocolConstants() {
    }

}

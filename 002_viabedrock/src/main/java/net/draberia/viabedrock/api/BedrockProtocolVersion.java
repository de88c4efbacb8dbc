/*
 * Exposes one fixed protocol version constant for code that compares or registers versions; the
 * class itself cannot be instantiated.
 */
package net.draberia.viabedrock.api;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

/**
 * The Bedrock version the translator speaks to the server.
 */
public final class BedrockProtocolVersion {

    public static final ProtocolVersion BEDROCK_LATEST = new ProtocolVersion(2225, "Bedrock 1.26.60");

    private BedrockProtocolVersion() {
    }

}

package com.viaversion.viafabricplus.bedrock.lan;

import com.viaversion.viaversion.api.connection.StorableObject;

/**
 * Put on a connection opened to a game found on the local network; the host's nonce goes with the
 * login so the host can match the join to its session.
 */
public record BedrockLanSession(String nonce) implements StorableObject {
}

/*
 * Maps server addresses to join nonces in a concurrent map shared by all callers. remember stores
 * a nonce under a normalized key, and nonceFor looks it up with the same key. A later remember for
 * the same address replaces the earlier nonce.
 */
package com.viaversion.viafabricplus.bedrock.features.friends;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The join nonces handed out when joining a friend's game, kept per address until that address is
 * joined.
 */
public final class BedrockFriendsService {
    private static final Map<String, String> NONCES = new ConcurrentHashMap<>();

    private BedrockFriendsService() {
    }

    public static void remember(final SocketAddress address, final String nonce) {
        NONCES.put(key(address), nonce);
    }

    /**
     * @return the nonce of a friend's game at this address, or null
     */
    public static String nonceFor(final SocketAddress address) {
        // A null address returns null before key() is reached.
        return address == null ? null : NONCES.get(key(address));
    }

    /**
     * Resolved and unresolved forms of one address give the same key.
     */
    private static String key(final SocketAddress address) {
        // An inet address keys on its host string, lowercased, plus its port, so "HOST" with port
        // 19132 becomes "host:19132". Any other address type falls back to toString().
        return address instanceof final InetSocketAddress inet
                ? inet.getHostString().toLowerCase(Locale.ROOT) + ":" + inet.getPort()
                : address.toString();
    }
}

// Stand-in for the sign-in library's Bedrock account (net.draberia.minecraftauth.bedrock.BedrockAuthManager): no sign-in service behind it.
package net.draberia.minecraftauth.bedrock;

import java.io.IOException;

/**
 * A signed-in Bedrock account. Nothing here signs in: an account exists only where a test builds
 * one from a session header, and its session never needs a refresh.
 */
public final class BedrockAuthManager {
    private final SessionHolder minecraftSession;

    public BedrockAuthManager(final String authorizationHeader) {
        this.minecraftSession = new SessionHolder(new MinecraftSession(authorizationHeader));
    }

    public SessionHolder getMinecraftSession() {
        return this.minecraftSession;
    }

    public record SessionHolder(MinecraftSession session) {
        public MinecraftSession getUpToDate() throws IOException {
            return this.session;
        }
    }

    public record MinecraftSession(String authorizationHeader) {
        public String getAuthorizationHeader() {
            return this.authorizationHeader;
        }
    }
}

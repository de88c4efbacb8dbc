// Stand-in for the game's net.minecraft.client.multiplayer.resolver.ServerAddress.
package net.minecraft.client.multiplayer.resolver;

/** A server's host name and port as typed by the user. */
public class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    /** Reads "host", "host:port" or "[ipv6]:port"; the port defaults to 25565. */
    public static ServerAddress parseString(final String text) {
        final String trimmed = text.trim();
        final int colon = trimmed.lastIndexOf(':');
        final boolean bracketed = trimmed.startsWith("[");
        if (colon < 0 || bracketed && colon < trimmed.indexOf(']') || !bracketed && trimmed.indexOf(':') != colon) {
            return new ServerAddress(bracketed ? trimmed.substring(1, trimmed.length() - 1) : trimmed, 25565);
        }
        final String host = trimmed.substring(0, colon);
        int port;
        try {
            port = Integer.parseInt(trimmed.substring(colon + 1));
        } catch (final NumberFormatException invalid) {
            // A port that is not a number falls back to 25565 here; the game instead gives its
            // invalid-address value for text it can't parse.
            port = 25565;
        }
        return new ServerAddress(bracketed ? host.substring(1, host.length() - 1) : host, port);
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final ServerAddress address && address.host.equals(this.host) && address.port == this.port;
    }

    @Override
    public int hashCode() {
        return this.host.hashCode() * 31 + this.port;
    }
}

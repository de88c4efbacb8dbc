package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;

import java.net.InetSocketAddress;

import net.draberia.viabedrock.api.util.ServerBlacklist;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.AuthData;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The Bedrock login handshake. A blacklisted server gets no answer: the connection is closed
 * before the login completes.
 */
public final class LoginPackets {

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.SERVER_TO_CLIENT_HANDSHAKE, null, wrapper -> {
            wrapper.cancel();
            wrapper.read(BedrockTypes.STRING); // Handshake token
            if (ServerBlacklist.isBlacklisted(hostname(wrapper.user()))) {
                if (wrapper.user().getChannel() != null) wrapper.user().getChannel().close();
                return;
            }
            PacketWrapper.create(ServerboundBedrockPackets.CLIENT_TO_SERVER_HANDSHAKE, wrapper.user()).sendToServer(BedrockProtocol.class);
        });
    }

    /**
     * Keeps the identity the client logged in with, unless the host already set one (a signed-in
     * account): otherwise offline, the Java profile name and no xuid.
     */
    static void loggedIn(final UserConnection user) {
        if (user.has(AuthData.class)) return;
        final String name = user.getProtocolInfo().getUsername();
        user.put(new AuthData(name == null ? "" : name, ""));
    }

    /**
     * The host the connection was opened to, or null when it has no network address.
     */
    private static String hostname(final UserConnection user) {
        return user.getChannel() != null && user.getChannel().remoteAddress() instanceof final InetSocketAddress address
            ? address.getHostString() : null;
    }

    private LoginPackets() {
    }

}

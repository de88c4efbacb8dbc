/*
 * Tracks the channel names the Java client has registered: update applies one register or
 * unregister payload, and hasChannel answers membership.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The custom payload channels the Java client announced with minecraft:register and withdrew with
 * minecraft:unregister.
 */
public final class ChannelStorage implements StorableObject {

    private final Set<String> channels = new HashSet<>();

    public boolean hasChannel(final String channel) {
        return this.channels.contains(channel);
    }

    /**
     * The payload of minecraft:register or minecraft:unregister: channel names separated by NUL.
     */
    public void update(final boolean register, final byte[] payload) {
        for (final String channel : new String(payload, StandardCharsets.UTF_8).split("\0")) {
            // Empty names, which come from adjacent or leading NUL separators, are ignored;
            // registering a name twice or removing an unknown one changes nothing.
            if (channel.isEmpty()) continue;
            if (register) this.channels.add(channel);
            else this.channels.remove(channel);
        }
    }

}

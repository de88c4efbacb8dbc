/*
 * Each syncWithClient call stores its callback under a fresh id and sends a Java ping carrying
 * that id. When the client answers, handlePong looks the id up and runs the callback once.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.protocol.BedrockProtocol;

/**
 * Runs callbacks once the Java client has handled everything sent before them: each sync sends a
 * Java ping whose pong releases the callback.
 */
public final class PacketSyncStorage extends StoredObject {

    private final Map<Integer, Runnable> callbacks = new HashMap<>();
    /**
     * Ids start at the lowest int and count up, wrapping only after 2^32 syncs.
     */
    private int nextId = Integer.MIN_VALUE;

    public PacketSyncStorage(final UserConnection user) {
        super(user);
    }

    public void syncWithClient(final Runnable callback) {
        final int id = this.nextId++;
        // The callback is registered before the ping is sent, so it is already present whenever
        // the pong comes back.
        this.callbacks.put(id, callback);
        final PacketWrapper ping = PacketWrapper.create(ClientboundPackets26_3.PING, this.user());
        ping.write(Types.INT, id);
        ping.send(BedrockProtocol.class);
    }

    /**
     * Called with the id of a Java pong. Returns false for a pong that answers no sync.
     */
    public boolean handlePong(final int id) {
        // Removing rather than reading makes a repeated pong return false instead of running the
        // callback twice.
        final Runnable callback = this.callbacks.remove(id);
        if (callback == null) return false;
        callback.run();
        return true;
    }

}

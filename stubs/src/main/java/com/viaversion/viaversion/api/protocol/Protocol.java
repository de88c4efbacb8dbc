// Stand-in for the protocol library's Protocol: translates packets of one connection in both directions.
package com.viaversion.viaversion.api.protocol;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.Direction;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;

public interface Protocol {

    /**
     * Sets up a connection that starts using this protocol (its storages).
     */
    default void init(final UserConnection user) {
    }

    /**
     * Runs the handler registered for the wrapper's packet type, if any.
     */
    void transform(Direction direction, PacketWrapper wrapper);

}

// Stand-in for the protocol library's PacketHandler: one step that translates a packet.
package com.viaversion.viaversion.api.protocol.remapper;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.exception.InformativeException;

@FunctionalInterface
public interface PacketHandler {

    void handle(PacketWrapper wrapper) throws InformativeException;

}

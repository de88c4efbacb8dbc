// Stand-in for the protocol library's AbstractProtocol: keeps the handler and the mapped type for
// each packet type and runs them. CU/CM = clientbound type before/after translation, SU/SM =
// serverbound type before/after.
package com.viaversion.viaversion.api.protocol;

import com.viaversion.viaversion.api.protocol.packet.ClientboundPacketType;
import com.viaversion.viaversion.api.protocol.packet.Direction;
import com.viaversion.viaversion.api.protocol.packet.PacketType;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.ServerboundPacketType;
import com.viaversion.viaversion.api.protocol.remapper.PacketHandler;
import com.viaversion.viaversion.exception.InformativeException;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractProtocol<CU extends ClientboundPacketType, CM extends ClientboundPacketType, SM extends ServerboundPacketType, SU extends ServerboundPacketType> implements Protocol {

    private record Mapping(PacketType mappedType, PacketHandler handler) {
    }

    private final Map<PacketType, Mapping> clientbound = new HashMap<>();
    private final Map<PacketType, Mapping> serverbound = new HashMap<>();
    private boolean initialized;

    protected AbstractProtocol() {
    }

    /**
     * Registers the handlers; runs once, on first use.
     */
    protected abstract void registerPackets();

    public final void initialize() {
        if (this.initialized) return;
        this.initialized = true;
        this.registerPackets();
    }

    public void registerClientbound(final CU packetType, final CM mappedType, final PacketHandler handler) {
        this.clientbound.put(packetType, new Mapping(mappedType, handler));
    }

    public void registerServerbound(final SU packetType, final SM mappedType, final PacketHandler handler) {
        this.serverbound.put(packetType, new Mapping(mappedType, handler));
    }

    /**
     * Registers a serverbound handler for a packet of another state (for example configuration).
     */
    public void registerServerboundTransition(final ServerboundPacketType packetType, final ServerboundPacketType mappedType, final PacketHandler handler) {
        this.serverbound.put(packetType, new Mapping(mappedType, handler));
    }

    public void registerClientboundTransition(final ClientboundPacketType packetType, final ClientboundPacketType mappedType, final PacketHandler handler) {
        this.clientbound.put(packetType, new Mapping(mappedType, handler));
    }

    public void cancelClientbound(final CU packetType) {
        this.registerClientbound(packetType, null, PacketWrapper::cancel);
    }

    public void cancelServerbound(final SU packetType) {
        this.registerServerbound(packetType, null, PacketWrapper::cancel);
    }

    public boolean hasRegisteredClientbound(final PacketType packetType) {
        this.initialize();
        return this.clientbound.containsKey(packetType);
    }

    public boolean hasRegisteredServerbound(final PacketType packetType) {
        this.initialize();
        return this.serverbound.containsKey(packetType);
    }

    /**
     * Sets the mapped type (when one was registered), then runs the handler. A failing handler is
     * reported as an InformativeException naming the packet.
     */
    @Override
    public void transform(final Direction direction, final PacketWrapper wrapper) {
        this.initialize();
        final Mapping mapping = (direction == Direction.CLIENTBOUND ? this.clientbound : this.serverbound).get(wrapper.getPacketType());
        if (mapping == null) return;
        final PacketType original = wrapper.getPacketType();
        if (mapping.mappedType != null) wrapper.setPacketType(mapping.mappedType);
        try {
            mapping.handler.handle(wrapper);
        } catch (final InformativeException e) {
            throw e.set("packet", original);
        } catch (final RuntimeException e) {
            throw new InformativeException(e).set("packet", original).set("protocol", this.getClass().getSimpleName());
        }
    }

}

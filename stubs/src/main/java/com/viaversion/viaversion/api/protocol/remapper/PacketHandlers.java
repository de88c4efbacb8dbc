// Stand-in for the protocol library's PacketHandlers: a handler built from steps listed in register().
package com.viaversion.viaversion.api.protocol.remapper;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.exception.InformativeException;

import java.util.ArrayList;
import java.util.List;

public abstract class PacketHandlers implements PacketHandler {

    private final List<PacketHandler> handlers = new ArrayList<>();

    protected PacketHandlers() {
        this.register();
    }

    protected abstract void register();

    /**
     * Reads a value of the old type and writes it as the new type.
     */
    @SuppressWarnings("unchecked")
    public <T1, T2> void map(final Type<T1> oldType, final Type<T2> newType) {
        this.handlers.add(wrapper -> wrapper.write(newType, (T2) wrapper.read(oldType)));
    }

    public <T> void map(final Type<T> type) {
        this.handlers.add(wrapper -> wrapper.passthrough(type));
    }

    /**
     * Writes a fixed value.
     */
    public <T> void create(final Type<T> type, final T value) {
        this.handlers.add(wrapper -> wrapper.write(type, value));
    }

    /**
     * Reads and drops a value.
     */
    public void read(final Type<?> type) {
        this.handlers.add(wrapper -> wrapper.read(type));
    }

    public void handler(final PacketHandler handler) {
        this.handlers.add(handler);
    }

    @Override
    public void handle(final PacketWrapper wrapper) throws InformativeException {
        for (final PacketHandler handler : this.handlers) {
            handler.handle(wrapper);
            if (wrapper.isCancelled()) return;
        }
    }

}

/*
 * Encodes and decodes a compact record of a menu id, a positive sequence, a container kind and
 * that kind's integer data values. TYPE writes two header varints, the identity fields, the kind's
 * wire byte and then the values. Reading checks the header, takes the number of values from the
 * kind and rejects leftover bytes. NativeContainerMessage reuses readData and writeData.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

public record NativeContainerData(int menuId, long sequence, ContainerUi.Kind kind, List<Integer> data) {

    public static final String CHANNEL = "viabedrock:native_container_data";
    public static final Type<NativeContainerData> TYPE = new Type<>(NativeContainerData.class) {
        public NativeContainerData read(ByteBuf buffer) {
            // Payloads over 128 bytes are rejected before anything is read, because the size test
            // comes first in the short-circuit. After that, the header must be the varints 1 and
            // 2225.
            if (buffer.readableBytes() > 128 || Types.VAR_INT.readPrimitive(buffer) != 1
                || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native container data");
            }
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final ContainerUi.Kind kind = ContainerUi.Kind.fromWireId(buffer.readUnsignedByte());
            final List<Integer> data = NativeContainerData.readData(buffer, kind);
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native container data");
            return new NativeContainerData(menuId, sequence, kind, data);
        }

        public void write(ByteBuf buffer, NativeContainerData value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            buffer.writeByte(value.kind.wireId());
            NativeContainerData.writeData(buffer, value.data);
        }
    };

    public NativeContainerData {
        if (menuId < 0 || menuId > 255 || sequence <= 0 || kind == null || kind.initialData().isEmpty()) {
            throw new IllegalArgumentException("Invalid native container data identity");
        }
        // List.copyOf stores an unmodifiable snapshot and throws on a null list or null elements,
        // so later changes to the caller's list cannot reach the record.
        data = List.copyOf(data);
        kind.validateData(data);
    }

    /**
     * No count is encoded, so exactly kind.initialData().size() varints are read. A writer using
     * another kind or another list length misaligns every field after this one.
     */
    static List<Integer> readData(final ByteBuf buffer, final ContainerUi.Kind kind) {
        final ArrayList<Integer> data = new ArrayList<>(kind.initialData().size());
        for (int index = 0; index < kind.initialData().size(); index++) {
            data.add(Types.VAR_INT.readPrimitive(buffer));
        }
        return List.copyOf(data);
    }

    static void writeData(final ByteBuf buffer, final List<Integer> data) {
        for (final int value : data) Types.VAR_INT.writePrimitive(buffer, value);
    }
}

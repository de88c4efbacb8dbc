/*
 * Encodes and decodes a menu id, a positive sequence and an accepted flag. TYPE writes the header
 * varints 1 and 2225, the identity fields and one boolean byte. Reading rejects payloads above 32
 * bytes, an accepted byte other than 0 or 1, and trailing data.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record NativeContainerStatus(int menuId, long sequence, boolean accepted) {

    public static final String CHANNEL = "viabedrock:native_container_status";
    public static final Type<NativeContainerStatus> TYPE = new Type<>(NativeContainerStatus.class) {
        @Override
        public NativeContainerStatus read(final ByteBuf buffer) {
            if (
                buffer.readableBytes() > 32
                    || Types.VAR_INT.readPrimitive(buffer) != 1
                    || Types.VAR_INT.readPrimitive(buffer) != 2225
            ) {
                throw new IllegalArgumentException("Unsupported native container status");
            }
            final int menu = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            // Read as an unsigned byte instead of with readBoolean, so values above 1 are rejected
            // rather than counted as true.
            final int accepted = buffer.readUnsignedByte();
            if (accepted > 1 || buffer.isReadable()) {
                throw new IllegalArgumentException("Invalid native container status fields");
            }
            return new NativeContainerStatus(menu, sequence, accepted == 1);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerStatus value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            buffer.writeBoolean(value.accepted);
        }
    };

    public NativeContainerStatus {
        // Applies the same menu id range of 0 to 255 and the same positive sequence rule as the
        // other native container records. Decoded values pass through here too.
        if (menuId < 0 || menuId > 255 || sequence <= 0) {
            throw new IllegalArgumentException("Invalid native container status identity");
        }
    }
}

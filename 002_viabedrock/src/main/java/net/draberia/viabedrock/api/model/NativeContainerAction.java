/*
 * Models a container action with a menu id, sequence number and revision in one of three modes;
 * only AUTO_PLACE_ONE also carries a source slot. The codec writes a version var-int 1, the fixed
 * var-int 2225, the fields and a mode byte, and appends the source slot only for AUTO_PLACE_ONE.
 * Decoded values pass through the compact constructor's checks.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record NativeContainerAction(int menuId, long sequence, int revision, Mode mode, int sourceSlot) {

    public static final Type<NativeContainerAction> TYPE = new Type<>(NativeContainerAction.class) {
        @Override
        public NativeContainerAction read(final ByteBuf buffer) {
            // Inputs with more than 40 readable bytes are refused before any field is read.
            if (buffer.readableBytes() > 40 || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native container action");
            }
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final int revision = Types.VAR_INT.readPrimitive(buffer);
            final Mode mode = switch (buffer.readUnsignedByte()) {
                case 0 -> Mode.ACTIVATE;
                case 1 -> Mode.DEACTIVATE;
                case 2 -> Mode.AUTO_PLACE_ONE;
                default -> throw new IllegalArgumentException("Unsupported native container action mode");
            };
            // The source slot is read only for AUTO_PLACE_ONE. Other modes get -1, which the
            // constructor requires for them.
            final NativeContainerAction result = new NativeContainerAction(menuId, sequence, revision, mode, mode == Mode.AUTO_PLACE_ONE ? Types.VAR_INT.readPrimitive(buffer) : -1);
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing native container action fields");
            }
            return result;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerAction value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_INT.writePrimitive(buffer, value.revision);
            buffer.writeByte(value.mode.ordinal());
            if (value.mode == Mode.AUTO_PLACE_ONE) {
                Types.VAR_INT.writePrimitive(buffer, value.sourceSlot);
            }
        }
    };

    public NativeContainerAction {
        // menuId is 0..255, sequence starts at 1 and revision may be 0. AUTO_PLACE_ONE needs a
        // source slot from 0 to 1023, so 1024 throws, and the other modes must use -1.
        if (menuId < 0 || menuId > 0xFF || sequence <= 0L || revision < 0 || mode == null || (mode == Mode.AUTO_PLACE_ONE ? sourceSlot < 0 || sourceSlot >= 1024 : sourceSlot != -1)) {
            throw new IllegalArgumentException("Invalid native container action identity");
        }
    }

    /**
     * The ordinal is the mode byte on the wire, so the declaration order must match the switch in
     * read.
     */
    public enum Mode {ACTIVATE, DEACTIVATE, AUTO_PLACE_ONE}

}

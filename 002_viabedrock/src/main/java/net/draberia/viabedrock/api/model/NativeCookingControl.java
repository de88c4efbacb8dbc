/*
 * Identifies one cooking menu session by a menu id, two sequence counters and three revision
 * counters, plus whether it is being activated or deactivated. The constructor range-checks every
 * field. TYPE encodes a two-var-int header, then the menu id, the five counters and a mode byte.
 * The bundle and hold actions embed the same six identity fields, but without this header or the
 * mode byte.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record NativeCookingControl(
    int menuId,
    long sequence,
    long updateSequence,
    long menuRevision,
    long inventoryRevision,
    long cursorRevision,
    Mode mode) {

    public static final String CHANNEL = "viabedrock:native_cooking_control";

    public NativeCookingControl {
        // menuId must fit 0 to 255, and both sequences must be positive. Revisions may be zero but
        // not negative, and a mode is required.
        if (menuId < 0 || menuId > 255 || sequence <= 0 || updateSequence <= 0 || menuRevision < 0 || inventoryRevision < 0 || cursorRevision < 0 || mode == null) {
            throw new IllegalArgumentException("Invalid native cooking control identity");
        }
    }

    /**
     * Copies the six identity fields from a NativeCookingMessage, so the control matches that
     * message field for field. The constructor still validates the copied values.
     */
    public static NativeCookingControl forMessage(
        final NativeCookingMessage message, final Mode mode) {
        return new NativeCookingControl(
            message.menuId(),
            message.sequence(),
            message.updateSequence(),
            message.menuRevision(),
            message.inventoryRevision(),
            message.cursorRevision(),
            mode
        );
    }

    /**
     * On the wire ACTIVATE is byte 0 and DEACTIVATE is byte 1, mapped explicitly in read and write
     * rather than by ordinal.
     */
    public enum Mode {
        ACTIVATE,
        DEACTIVATE
    }

    public static final Type<NativeCookingControl> TYPE = new Type<>(NativeCookingControl.class) {
        @Override
        public NativeCookingControl read(final ByteBuf buffer) {
            // The 64-byte cap is checked before reading anything. The header is var-int 1 followed
            // by var-int 2225, whereas the actions start with a plain byte 1.
            if (buffer.readableBytes() > 64 || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native cooking control");
            }
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final long updateSequence = Types.VAR_LONG.readPrimitive(buffer);
            final long menuRevision = Types.VAR_LONG.readPrimitive(buffer);
            final long inventoryRevision = Types.VAR_LONG.readPrimitive(buffer);
            final long cursorRevision = Types.VAR_LONG.readPrimitive(buffer);
            // Any mode byte other than 0 or 1 is rejected.
            final Mode mode = switch (buffer.readUnsignedByte()) {
                case 0 -> Mode.ACTIVATE;
                case 1 -> Mode.DEACTIVATE;
                default -> throw new IllegalArgumentException("Unknown native cooking control");
            };
            // Trailing bytes are refused, so only the layout produced by write is accepted.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing native cooking control fields");
            }
            return new NativeCookingControl(
                menuId,
                sequence,
                updateSequence,
                menuRevision,
                inventoryRevision,
                cursorRevision,
                mode
            );
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingControl control) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, control.menuId);
            Types.VAR_LONG.writePrimitive(buffer, control.sequence);
            Types.VAR_LONG.writePrimitive(buffer, control.updateSequence);
            Types.VAR_LONG.writePrimitive(buffer, control.menuRevision);
            Types.VAR_LONG.writePrimitive(buffer, control.inventoryRevision);
            Types.VAR_LONG.writePrimitive(buffer, control.cursorRevision);
            buffer.writeByte(control.mode == Mode.ACTIVATE ? 0 : 1);
        }
    };
}

/*
 * Carries a small progress update for an open cooking menu: menu id, two sequence numbers, a data
 * revision and the four CookingUi.Progress counters. It begins with the same two fixed leading
 * varints as NativeCookingMessage, then variable-length identity fields, then four fixed four-byte
 * ints, and read and write must keep that field order.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

public record NativeCookingProgress(int menuId, long sequence, long updateSequence, long dataRevision,
                                    CookingUi.Progress progress) {

    public static final String CHANNEL = "viabedrock:native_cooking_progress";
    public static final Type<NativeCookingProgress> TYPE = new Type<>(NativeCookingProgress.class) {
        @Override
        public NativeCookingProgress read(ByteBuf buffer) {
            // No valid encoding comes near 80 bytes: even at the widest, 5 bytes per varint, 10
            // per varlong and 16 for the ints, it is 61. So only oversized input is refused here.
            if (buffer.readableBytes() > 80 || Types.VAR_INT.readPrimitive(buffer) != 1
                    || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native cooking progress");
            }
            // Java evaluates constructor arguments left to right, so the fields are read in wire
            // order. A buffer that is too short makes readInt throw IndexOutOfBoundsException
            // rather than IllegalArgumentException.
            final NativeCookingProgress result = new NativeCookingProgress(
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                new CookingUi.Progress(
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt()
                ));
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing native cooking progress fields");
            }
            return result;
        }

        @Override
        public void write(ByteBuf buffer, NativeCookingProgress value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.updateSequence);
            Types.VAR_LONG.writePrimitive(buffer, value.dataRevision);
            // writeInt and readInt use Netty's big-endian four-byte form, so any int, including a
            // negative one, round-trips unchanged.
            buffer.writeInt(value.progress.cooking());
            buffer.writeInt(value.progress.burning());
            buffer.writeInt(value.progress.burnDuration());
            buffer.writeInt(value.progress.storedExperience());
        }
    };

    /**
     * Bounds only the identity fields and requires progress; the four progress counters are not
     * range-checked.
     */
    public NativeCookingProgress {
        if (menuId < 0 || menuId > 255 || sequence <= 0L || updateSequence <= 0L || dataRevision < 0L
                || progress == null) {
            throw new IllegalArgumentException("Invalid native cooking progress identity");
        }
    }
}

/*
 * Wire record for a hurt actor event, tied to a lifetime UUID and sent on its own plugin channel.
 * TYPE writes the header pair 1 and 2225, the UUID, the event as one unsigned byte and the cause
 * as a VarInt. The constructor accepts only event values that isHurt admits, so a read that
 * decodes any other event also throws.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ActorEvent;

public record NativeUiHurtEvent(UUID lifetime, int event, int cause) {

    public static final String CHANNEL = "viabedrock:native_ui_hurt_v1";
    public static final Type<NativeUiHurtEvent> TYPE = new Type<>(NativeUiHurtEvent.class) {
        @Override
        public NativeUiHurtEvent read(final ByteBuf buffer) {
            // The 32-byte limit covers the largest valid message: 1 and 2 header bytes, 16 for the
            // UUID, 1 for the event and up to 5 for the cause, which makes 25.
            if (buffer.readableBytes() > 32 || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native UI hurt event");
            }
            final NativeUiHurtEvent event = new NativeUiHurtEvent(Types.UUID.read(buffer), buffer.readUnsignedByte(), Types.VAR_INT.readPrimitive(buffer));
            // Trailing bytes after the cause are rejected, so each message holds exactly one
            // event.
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native UI hurt event data");
            return event;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeUiHurtEvent event) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.UUID.write(buffer, event.lifetime);
            // Only the low 8 bits are written, and read returns 0 to 255.
            buffer.writeByte(event.event);
            Types.VAR_INT.writePrimitive(buffer, event.cause);
        }
    };

    public NativeUiHurtEvent {
        Objects.requireNonNull(lifetime);
        if (!isHurt(event)) {
            throw new IllegalArgumentException("Not a native hurt actor event");
        }
    }

    public static boolean isHurt(final int event) {
        // Compares against the numeric values of ActorEvent.HURT and
        // HURT_WITHOUT_RECEIVING_DAMAGE.
        return event == ActorEvent.HURT.getValue() || event == ActorEvent.HURT_WITHOUT_RECEIVING_DAMAGE.getValue();
    }

}

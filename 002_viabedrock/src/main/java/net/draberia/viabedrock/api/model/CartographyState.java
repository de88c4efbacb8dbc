/*
 * Carries a cartography screen state over a plugin channel. Its codec checks a two-VarInt header,
 * 1 and then 2225, and then carries the window id, an acknowledgement count and two length-capped
 * strings. read builds the record through the compact constructor, so out-of-range values from the
 * wire throw there.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.StringType;

import io.netty.buffer.ByteBuf;

import java.util.Set;

public record CartographyState(int windowId, int editAcknowledgements, String operation, String name) {

    public static final String CHANNEL = "viabedrock:cartography";
    public static final Type<CartographyState> TYPE = new Type<>(CartographyState.class) {
        // String codecs capped at 16 characters for the operation and 512 for the name, reused for
        // every read and write.
        private final StringType operationType = new StringType(16);
        private final StringType nameType = new StringType(512);

        @Override
        public CartographyState read(ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225)
                throw new IllegalArgumentException("Unsupported cartography state");
            return new CartographyState(
                    Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer),
                    this.operationType.read(buffer), this.nameType.read(buffer)
            );
        }

        @Override
        public void write(ByteBuf buffer, CartographyState value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.windowId);
            Types.VAR_INT.writePrimitive(buffer, value.editAcknowledgements);
            this.operationType.write(buffer, value.operation);
            this.nameType.write(buffer, value.name);
        }
    };

    /**
     * windowId must lie in -128..255, the acknowledgement count cannot be negative, the name may
     * have at most 512 characters, and the operation must be one of eight fixed words; "rename"
     * with window 3 passes, while window 256 throws.
     */
    public CartographyState {
        if (windowId < -128 || windowId > 255 || editAcknowledgements < 0 || name.length() > 512
                || !Set.of("empty", "create", "create_locator", "rename", "clone", "extend", "lock", "locator").contains(operation)) {
            throw new IllegalArgumentException("Invalid cartography state");
        }
    }

}

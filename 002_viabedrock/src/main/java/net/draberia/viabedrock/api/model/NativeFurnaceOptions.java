/*
 * Frames furnace preferences for a plugin channel: a varint 1 and the varint 2225 come before the
 * options, which are encoded by the shared Bedrock furnace options type. Reading checks that
 * header and caps the whole message at 32 bytes.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class NativeFurnaceOptions {

    public static final String CHANNEL = "viabedrock:furnace_options";

    public static final Type<FurnaceOptions> TYPE = new Type<>(FurnaceOptions.class) {
        @Override
        public FurnaceOptions read(final ByteBuf buffer) {
            if (buffer.readableBytes() > 32 || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native furnace preferences");
            }
            final FurnaceOptions options = BedrockTypes.FURNACE_OPTIONS.read(buffer);
            // Anything left after the options is rejected, so the message must match the layout
            // exactly.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing native furnace preferences");
            }
            return options;
        }

        @Override
        public void write(final ByteBuf buffer, final FurnaceOptions value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            BedrockTypes.FURNACE_OPTIONS.write(buffer, value);
        }
    };

    private NativeFurnaceOptions() {
    }
}

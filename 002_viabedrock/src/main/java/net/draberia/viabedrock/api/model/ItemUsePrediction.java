/*
 * Carries an item-use sequence number and whether the item was consumed, encoded as version 1, the
 * value 2225, the sequence varint and a boolean.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record ItemUsePrediction(int sequence, boolean consumed) {

    public static final String CHANNEL = "viabedrock:item_use_prediction";
    public static final Type<ItemUsePrediction> TYPE = new Type<>(ItemUsePrediction.class) {
        @Override
        public ItemUsePrediction read(final ByteBuf buffer) {
            // Both header values are checked before any field is read, matching exactly what write
            // emits.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported item-use prediction");
            }
            return new ItemUsePrediction(Types.VAR_INT.readPrimitive(buffer), buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final ItemUsePrediction value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.sequence);
            buffer.writeBoolean(value.consumed);
        }
    };

    /**
     * Negative sequences are rejected, including ones decoded from the wire.
     */
    public ItemUsePrediction {
        if (sequence < 0) throw new IllegalArgumentException("Negative item-use prediction sequence");
    }

}

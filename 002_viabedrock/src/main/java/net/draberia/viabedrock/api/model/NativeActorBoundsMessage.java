/*
 * Record for an actor's collision bounds, keyed by two UUIDs, with a local-player flag and
 * optional width and height. Its Type enforces a 64-byte cap and a fixed two-VarInt header, reads
 * both UUIDs, the flag and two optional floats, and rejects trailing bytes. Each optional float is
 * a presence boolean followed by the float only when present. scaledDimension turns an optional
 * base size and a scale into a bounded positive dimension and throws when the base is unusable.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

/** Collision bounds of a native actor. */
public record NativeActorBoundsMessage(UUID uuid, UUID lifetime, boolean localPlayer, Float width, Float height)
{
    public static final String CHANNEL = "viabedrock:actor_bounds";
    /**
     * The largest valid payload is 46 bytes: header 1 + 2, two UUIDs 16 each, flag 1, and two
     * present dimensions of 5 each.
     */
    public static final int MAX_PAYLOAD_BYTES = 64;
    public static final Type<NativeActorBoundsMessage> TYPE = new Type<>(NativeActorBoundsMessage.class)
    {
        @Override
        public NativeActorBoundsMessage read(ByteBuf buffer)
        {
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225)
                throw new IllegalArgumentException("Unsupported native actor bounds");
            // Arguments are evaluated left to right, so this call order is the wire order.
            final NativeActorBoundsMessage value = new NativeActorBoundsMessage(Types.UUID.read(buffer), Types.UUID.read(buffer), buffer.readBoolean(), readDimension(buffer), readDimension(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native actor bounds data");
            return value;
        }

        @Override
        public void write(ByteBuf buffer, NativeActorBoundsMessage value)
        {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            buffer.writeBoolean(value.localPlayer);
            writeDimension(buffer, value.width);
            writeDimension(buffer, value.height);
        }

        private static Float readDimension(ByteBuf buffer)
        {
            // A false flag means the dimension is absent and returns null without reading a float.
            return buffer.readBoolean() ? buffer.readFloat() : null;
        }

        private static void writeDimension(ByteBuf buffer, Float value)
        {
            buffer.writeBoolean(value != null);
            // An absent value writes only the false flag, matching readDimension.
            if (value != null) buffer.writeFloat(value);
        }
    };

    public NativeActorBoundsMessage
    {
        Objects.requireNonNull(uuid);
        // Width and height may be null or any float; only scaledDimension checks them.
        Objects.requireNonNull(lifetime);
    }

    public static float scaledDimension(Float base, float scale)
    {
        // A null, non-finite or negative base and a non-finite scale all throw rather than return
        // a default.
        if (base == null || !Float.isFinite(base) || base < 0 || !Float.isFinite(scale)) throw new IllegalArgumentException("Native actor dimension is unavailable");
        // Results are floored at 0.005. Example: base 1.8 with scale 2 gives 3.6; base 1 with
        // scale 0 or -2 gives 0.005.
        final float result = Math.max(0.005F, base * scale);
        // Overflow to infinity, or a result of 1e9 or more, is rejected.
        if (!Float.isFinite(result) || result >= 1_000_000_000F) throw new IllegalArgumentException("Invalid native actor dimension");
        return result;
    }
}

/*
 * Record for an attack on an actor, carrying a non-negative target id, two UUIDs and a finite
 * position, with a custom Type that encodes it for the named channel. read rejects payloads over
 * 56 bytes or with an unexpected two-VarInt header, then reads target, owner, lifetime and
 * position in that order and refuses trailing bytes. write emits the same header and fields in the
 * same order. Decoded values pass through the compact constructor, so they get the same checks as
 * locally built ones.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/** Attack on a native actor, sent over {@link #CHANNEL}. */
public record NativeActorAttack(int target, UUID owner, UUID lifetime, Position3f position)
{
    public static final String CHANNEL = "viabedrock:actor_attack";
    public static final Type<NativeActorAttack> TYPE = new Type<>(NativeActorAttack.class)
    {
        @Override
        public NativeActorAttack read(ByteBuf buffer)
        {
            // Size is checked before any byte is read; the second header VarInt is read only if
            // the first matched.
            if (buffer.readableBytes() > 56 || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225)
                throw new IllegalArgumentException("Unsupported native actor attack");
            final NativeActorAttack value = new NativeActorAttack(Types.VAR_INT.readPrimitive(buffer), Types.UUID.read(buffer), Types.UUID.read(buffer), BedrockTypes.POSITION_3F.read(buffer));
            // Leftover bytes are rejected, so only the exact layout is accepted.
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native actor attack data");
            return value;
        }

        @Override
        public void write(ByteBuf buffer, NativeActorAttack value)
        {
            // Field order must match read exactly.
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.target());
            Types.UUID.write(buffer, value.owner());
            Types.UUID.write(buffer, value.lifetime());
            BedrockTypes.POSITION_3F.write(buffer, value.position());
        }
    };

    public NativeActorAttack
    {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(lifetime);
        Objects.requireNonNull(position);
        // Negative target ids and NaN or infinite coordinates are rejected here, for both decoded
        // and constructed values.
        if (target < 0 || !Float.isFinite(position.x()) || !Float.isFinite(position.y()) || !Float.isFinite(position.z()))
            throw new IllegalArgumentException("Invalid native actor attack");
    }
}

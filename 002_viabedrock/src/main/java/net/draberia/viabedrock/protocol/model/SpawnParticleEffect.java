/*
 * Holds one SpawnParticleEffect packet together with its wire codec. The molang variables travel
 * as an optional trailing string behind a presence flag.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The SpawnParticleEffect packet body. actorUniqueId is -1 for a particle bound to no actor, and
 * molangVariables is the JSON text of the variables or null.
 */
public record SpawnParticleEffect(int dimension, long actorUniqueId, Position3f position, String identifier, String molangVariables) {

    /**
     * Dimension byte, zigzag varlong actor id, position, identifier, then an optional string.
     */
    public static final Type<SpawnParticleEffect> TYPE = new Type<>(SpawnParticleEffect.class) {
        @Override
        public SpawnParticleEffect read(final ByteBuf buffer) {
            // Arguments are evaluated left to right, so the reads follow wire order. The dimension
            // byte is read unsigned, which gives 0 to 255.
            return new SpawnParticleEffect(buffer.readUnsignedByte(), BedrockTypes.VAR_LONG.read(buffer), BedrockTypes.POSITION_3F.read(buffer),
                    BedrockTypes.STRING.read(buffer), buffer.readBoolean() ? BedrockTypes.STRING.read(buffer) : null);
        }

        @Override
        public void write(final ByteBuf buffer, final SpawnParticleEffect value) {
            buffer.writeByte(value.dimension);
            BedrockTypes.VAR_LONG.write(buffer, value.actorUniqueId);
            BedrockTypes.POSITION_3F.write(buffer, value.position);
            BedrockTypes.STRING.write(buffer, value.identifier);
            // The flag tells the reader whether a string follows, so a null is sent as a single
            // false byte.
            buffer.writeBoolean(value.molangVariables != null);
            if (value.molangVariables != null) BedrockTypes.STRING.write(buffer, value.molangVariables);
        }
    };

}

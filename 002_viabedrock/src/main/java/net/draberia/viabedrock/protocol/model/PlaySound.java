/*
 * Holds one PlaySound packet together with its wire codec. read and write walk the fields in the
 * same order, so a change to one must be mirrored in the other.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The PlaySound packet body: sound name, position in eighths of a block, volume and pitch.
 */
public record PlaySound(String name, BlockPosition positionEighths, float volume, float pitch) {

    /**
     * Name, then the position as zigzag x, unsigned y and zigzag z varints, then little-endian
     * volume and pitch.
     */
    public static final Type<PlaySound> TYPE = new Type<>(PlaySound.class) {
        @Override
        public PlaySound read(final ByteBuf buffer) {
            final String name = BedrockTypes.STRING.read(buffer);
            // y uses the unsigned varint form, while x and z use the zigzag signed form. Positions
            // are in eighths, so a block x of 10.5 is sent as 84.
            final BlockPosition position = new BlockPosition(BedrockTypes.VAR_INT.read(buffer), BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer), BedrockTypes.VAR_INT.read(buffer));
            // Volume is read before pitch because Java evaluates arguments left to right.
            return new PlaySound(name, position, buffer.readFloatLE(), buffer.readFloatLE());
        }

        @Override
        public void write(final ByteBuf buffer, final PlaySound value) {
            BedrockTypes.STRING.write(buffer, value.name);
            BedrockTypes.VAR_INT.write(buffer, value.positionEighths.x());
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, value.positionEighths.y());
            BedrockTypes.VAR_INT.write(buffer, value.positionEighths.z());
            buffer.writeFloatLE(value.volume);
            buffer.writeFloatLE(value.pitch);
        }
    };

}

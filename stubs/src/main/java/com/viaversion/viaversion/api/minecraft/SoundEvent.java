// Stand-in for the protocol library's SoundEvent: a sound identifier with an optional fixed range.
package com.viaversion.viaversion.api.minecraft;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record SoundEvent(String identifier, Float fixedRange) {

    public static final Type<SoundEvent> TYPE = new Type<>(SoundEvent.class) {
        @Override
        public SoundEvent read(final ByteBuf buffer) {
            return new SoundEvent(Types.STRING.read(buffer), buffer.readBoolean() ? buffer.readFloat() : null);
        }

        @Override
        public void write(final ByteBuf buffer, final SoundEvent value) {
            Types.STRING.write(buffer, value.identifier);
            buffer.writeBoolean(value.fixedRange != null);
            if (value.fixedRange != null) buffer.writeFloat(value.fixedRange);
        }
    };

}

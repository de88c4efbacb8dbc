// Stand-in for the protocol library's Instrument: a goat horn instrument given in place (sound, use time, range, description).
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.minecraft.Holder;
import com.viaversion.viaversion.api.minecraft.SoundEvent;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record Instrument(Holder<SoundEvent> soundEvent, float useDuration, float range, Tag description) {

    private static final Type<Holder<SoundEvent>> SOUND = Holder.type(SoundEvent.TYPE);
    public static final Type<Instrument> TYPE = new Type<>(Instrument.class) {
        @Override
        public Instrument read(final ByteBuf buffer) {
            return new Instrument(SOUND.read(buffer), buffer.readFloat(), buffer.readFloat(), Types.TAG.read(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final Instrument value) {
            SOUND.write(buffer, value.soundEvent);
            buffer.writeFloat(value.useDuration);
            buffer.writeFloat(value.range);
            Types.TAG.write(buffer, value.description);
        }
    };

}

// Stand-in for the protocol library's Consumable1_21_2: the consumable component (time, animation, sound, particles, effects).
package com.viaversion.viaversion.api.minecraft.item.data.consumable;

import com.viaversion.viaversion.api.minecraft.Holder;
import com.viaversion.viaversion.api.minecraft.SoundEvent;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record Consumable1_21_2(float consumeSeconds, int animationType, Holder<SoundEvent> sound, boolean hasConsumeParticles, ConsumeEffect[] consumeEffects) {

    private static final Type<Holder<SoundEvent>> SOUND = Holder.type(SoundEvent.TYPE);
    private static final Type<ConsumeEffect[]> EFFECTS = Types.array(ConsumeEffect.TYPE, ConsumeEffect[]::new);
    public static final Type<Consumable1_21_2> TYPE = new Type<>(Consumable1_21_2.class) {
        @Override
        public Consumable1_21_2 read(final ByteBuf buffer) {
            return new Consumable1_21_2(buffer.readFloat(), Types.VAR_INT.readPrimitive(buffer), SOUND.read(buffer), buffer.readBoolean(), EFFECTS.read(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final Consumable1_21_2 value) {
            buffer.writeFloat(value.consumeSeconds);
            Types.VAR_INT.writePrimitive(buffer, value.animationType);
            SOUND.write(buffer, value.sound);
            buffer.writeBoolean(value.hasConsumeParticles);
            EFFECTS.write(buffer, value.consumeEffects);
        }
    };

}

// Stand-in for the protocol library's PotionEffect: a mob effect id with its details.
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record PotionEffect(int effect, PotionEffectData effectData) {

    public static final Type<PotionEffect> TYPE = new Type<>(PotionEffect.class) {
        @Override
        public PotionEffect read(final ByteBuf buffer) {
            return new PotionEffect(Types.VAR_INT.readPrimitive(buffer), PotionEffectData.TYPE.read(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final PotionEffect value) {
            Types.VAR_INT.writePrimitive(buffer, value.effect);
            PotionEffectData.TYPE.write(buffer, value.effectData);
        }
    };

}

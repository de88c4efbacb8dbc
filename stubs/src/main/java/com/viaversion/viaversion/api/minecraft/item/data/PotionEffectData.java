// Stand-in for the protocol library's PotionEffectData: the details of one potion effect.
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record PotionEffectData(int amplifier, int duration, boolean ambient, boolean showParticles, boolean showIcon, PotionEffectData hiddenEffect) {

    public static final Type<PotionEffectData> TYPE = new Type<>(PotionEffectData.class) {
        @Override
        public PotionEffectData read(final ByteBuf buffer) {
            final int amplifier = Types.VAR_INT.readPrimitive(buffer);
            final int duration = Types.VAR_INT.readPrimitive(buffer);
            final boolean ambient = buffer.readBoolean();
            final boolean showParticles = buffer.readBoolean();
            final boolean showIcon = buffer.readBoolean();
            return new PotionEffectData(amplifier, duration, ambient, showParticles, showIcon, buffer.readBoolean() ? this.read(buffer) : null);
        }

        @Override
        public void write(final ByteBuf buffer, final PotionEffectData value) {
            Types.VAR_INT.writePrimitive(buffer, value.amplifier);
            Types.VAR_INT.writePrimitive(buffer, value.duration);
            buffer.writeBoolean(value.ambient);
            buffer.writeBoolean(value.showParticles);
            buffer.writeBoolean(value.showIcon);
            buffer.writeBoolean(value.hiddenEffect != null);
            if (value.hiddenEffect != null) this.write(buffer, value.hiddenEffect);
        }
    };

}

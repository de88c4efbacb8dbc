// Stand-in for the protocol library's PotionContents: the potion component (potion id, colour, custom effects, custom name).
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record PotionContents(Integer potion, Integer customColor, PotionEffect[] customEffects, String customName) {

    private static final Type<Integer> OPTIONAL_VAR_INT = Types.optional(Types.VAR_INT);
    private static final Type<Integer> OPTIONAL_INT = Types.optional(Types.INT);
    private static final Type<PotionEffect[]> EFFECTS = Types.array(PotionEffect.TYPE, PotionEffect[]::new);
    private static final Type<String> OPTIONAL_STRING = Types.optional(Types.STRING);
    public static final Type<PotionContents> TYPE = new Type<>(PotionContents.class) {
        @Override
        public PotionContents read(final ByteBuf buffer) {
            return new PotionContents(OPTIONAL_VAR_INT.read(buffer), OPTIONAL_INT.read(buffer), EFFECTS.read(buffer), OPTIONAL_STRING.read(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final PotionContents value) {
            OPTIONAL_VAR_INT.write(buffer, value.potion);
            OPTIONAL_INT.write(buffer, value.customColor);
            EFFECTS.write(buffer, value.customEffects);
            OPTIONAL_STRING.write(buffer, value.customName);
        }
    };

    public PotionContents(final Integer potion, final Integer customColor, final PotionEffect[] customEffects) {
        this(potion, customColor, customEffects, null);
    }

}

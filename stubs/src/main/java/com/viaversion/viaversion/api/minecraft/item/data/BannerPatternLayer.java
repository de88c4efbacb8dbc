// Stand-in for the protocol library's BannerPatternLayer: one banner layer (pattern holder and dye colour id).
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.viaversion.api.minecraft.Holder;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record BannerPatternLayer(Holder<BannerPattern> pattern, int dyeColor) {

    private static final Type<Holder<BannerPattern>> PATTERN = Holder.type(BannerPattern.TYPE);
    public static final Type<BannerPatternLayer> TYPE = new Type<>(BannerPatternLayer.class) {
        @Override
        public BannerPatternLayer read(final ByteBuf buffer) {
            return new BannerPatternLayer(PATTERN.read(buffer), Types.VAR_INT.readPrimitive(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final BannerPatternLayer value) {
            PATTERN.write(buffer, value.pattern);
            Types.VAR_INT.writePrimitive(buffer, value.dyeColor);
        }
    };

    /**
     * A pattern given in place: its asset id and translation key.
     */
    public record BannerPattern(String assetId, String translationKey) {

        public static final Type<BannerPattern> TYPE = new Type<>(BannerPattern.class) {
            @Override
            public BannerPattern read(final ByteBuf buffer) {
                return new BannerPattern(Types.STRING.read(buffer), Types.STRING.read(buffer));
            }

            @Override
            public void write(final ByteBuf buffer, final BannerPattern value) {
                Types.STRING.write(buffer, value.assetId);
                Types.STRING.write(buffer, value.translationKey);
            }
        };

    }

}

// Stand-in for the protocol library's Fireworks: a firework rocket's flight duration and explosions.
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record Fireworks(int flightDuration, FireworkExplosion[] explosions) {

    private static final Type<FireworkExplosion[]> EXPLOSIONS = Types.array(FireworkExplosion.TYPE, FireworkExplosion[]::new);
    public static final Type<Fireworks> TYPE = new Type<>(Fireworks.class) {
        @Override
        public Fireworks read(final ByteBuf buffer) {
            return new Fireworks(Types.VAR_INT.readPrimitive(buffer), EXPLOSIONS.read(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final Fireworks value) {
            Types.VAR_INT.writePrimitive(buffer, value.flightDuration);
            EXPLOSIONS.write(buffer, value.explosions);
        }
    };

}

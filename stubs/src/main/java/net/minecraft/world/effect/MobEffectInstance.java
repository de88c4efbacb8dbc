// Stand-in for the game's net.minecraft.world.effect.MobEffectInstance: an effect on an entity and its strength.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {

    private final Holder<MobEffect> effect;
    private final int amplifier;

    public MobEffectInstance(final Holder<MobEffect> effect, final int amplifier) {
        this.effect = effect;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() {
        return this.effect;
    }

    public int getAmplifier() {
        return this.amplifier;
    }
}

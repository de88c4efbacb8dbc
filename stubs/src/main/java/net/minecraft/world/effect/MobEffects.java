// Stand-in for the game's net.minecraft.world.effect.MobEffects: the status effects the mod checks.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {

    public static final Holder<MobEffect> SLOWNESS = register("slowness");
    public static final Holder<MobEffect> LEVITATION = register("levitation");
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling");
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision");
    public static final Holder<MobEffect> DARKNESS = register("darkness");

    private MobEffects() {
    }

    private static Holder<MobEffect> register(final String name) {
        // Each MobEffect here is empty; the game's effects carry a category and colour.
        return new Holder.Reference<>(new ResourceKey<>(Identifier.parse("mob_effect"), Identifier.parse(name)), new MobEffect());
    }
}

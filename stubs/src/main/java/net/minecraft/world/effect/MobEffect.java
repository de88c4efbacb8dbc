// Stand-in for the game's net.minecraft.world.effect.MobEffect: a kind of status effect.
package net.minecraft.world.effect;

public final class MobEffect {
}

// Stand-in for the game's net.minecraft.world.level.biome.Biome.
package net.minecraft.world.level.biome;

public final class Biome {
}

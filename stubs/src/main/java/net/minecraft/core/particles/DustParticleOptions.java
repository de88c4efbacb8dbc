// Stand-in for the game's net.minecraft.core.particles.DustParticleOptions: a coloured dust particle.
package net.minecraft.core.particles;

/**
 * An RGB colour (0xRRGGBB) and a size scale.
 */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}

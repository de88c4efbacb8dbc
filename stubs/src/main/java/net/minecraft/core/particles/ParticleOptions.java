// Stand-in for the game's net.minecraft.core.particles.ParticleOptions: a particle type with its options.
package net.minecraft.core.particles;

public interface ParticleOptions {
}

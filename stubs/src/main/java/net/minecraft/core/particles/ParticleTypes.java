// Stand-in for the game's net.minecraft.core.particles.ParticleTypes: the particle types the mod spawns.
package net.minecraft.core.particles;

public final class ParticleTypes {

    public static final SimpleParticleType FISHING = new SimpleParticleType("minecraft:fishing");
    public static final SimpleParticleType SPLASH = new SimpleParticleType("minecraft:splash");

    private ParticleTypes() {
    }
}

// Stand-in for the game's net.minecraft.core.particles.SimpleParticleType: a particle type without options.
package net.minecraft.core.particles;

public final class SimpleParticleType implements ParticleOptions {

    private final String name;

    public SimpleParticleType(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}

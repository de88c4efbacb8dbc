// Stand-in for the game's net.minecraft.core.particles.ParticleTypes: the game's particle types, each registered under its
// name in network id order (the list in particle_types.txt beside this class, the game's own registry order).
package net.minecraft.core.particles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class ParticleTypes {

    /** Every particle type by its id; the level's registries hand it to the particle packet's codec. */
    public static final Registry<ParticleOptions> REGISTRY = new Registry<>(Registries.PARTICLE_TYPE);

    static {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(ParticleTypes.class.getResourceAsStream("particle_types.txt"), StandardCharsets.UTF_8))) {
            for (String name; (name = reader.readLine()) != null; ) {
                // Every name becomes a SimpleParticleType here, even those that in the game are
                // types with options, such as dust.
                REGISTRY.register(ResourceKey.create(Registries.PARTICLE_TYPE, Identifier.parse(name)), new SimpleParticleType("minecraft:" + name));
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static final SimpleParticleType FISHING = get("fishing");
    public static final SimpleParticleType SPLASH = get("splash");

    private static SimpleParticleType get(final String name) {
        return (SimpleParticleType) REGISTRY.getOrThrow(ResourceKey.create(Registries.PARTICLE_TYPE, Identifier.parse(name))).value();
    }

    private ParticleTypes() {
    }
}

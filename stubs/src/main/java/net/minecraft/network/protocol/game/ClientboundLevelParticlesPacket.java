// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket: particles the server shows.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundLevelParticlesPacket(boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, float xDist, float yDist,
                                              float zDist, float maxSpeed, int count, ParticleOptions particle) implements Packet<Object> {

    /** Flags, position, spread, speed, count, then the particle type by its id in the connection's registry (types without options only). */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelParticlesPacket> STREAM_CODEC = StreamCodec.of(
        (buffer, packet) -> {
            // Encoding always throws in this stub, while the game's codec writes every field of
            // the packet.
            throw new UnsupportedOperationException("The client does not send particles");
        },
        buffer -> new ClientboundLevelParticlesPacket(buffer.readBoolean(), buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(),
            buffer.readDouble(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readInt(),
            buffer.registryAccess().<ParticleOptions>lookupOrThrow(Registries.PARTICLE_TYPE).byId(buffer.readVarInt()))
    );
}

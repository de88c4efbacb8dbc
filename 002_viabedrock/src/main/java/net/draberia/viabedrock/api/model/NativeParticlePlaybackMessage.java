/*
 * Carries a particle effect to play, its origin, an optional Java entity it belongs to and a raw
 * fallback payload over a plugin channel. TYPE writes the fields in a fixed order behind the 1 and
 * 2225 header VarInts, and read mirrors that order. The compact constructor validates and copies
 * the fallback, so decoded and locally built messages follow the same rules. supports tells
 * whether the connection has registered CHANNEL.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.SpawnParticleEffect;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record NativeParticlePlaybackMessage(SpawnParticleEffect effect, Position3f origin, Actor actor, byte[] fallback) {

    public static final String CHANNEL = "viabedrock:particle_playback";
    public static final Type<NativeParticlePlaybackMessage> TYPE = new Type<>(NativeParticlePlaybackMessage.class) {
        @Override
        public NativeParticlePlaybackMessage read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native particle message");
            }
            final SpawnParticleEffect effect = SpawnParticleEffect.TYPE.read(buffer);
            final Position3f origin = BedrockTypes.POSITION_3F.read(buffer);
            // A boolean flag precedes the actor; when it is false no id or UUID follows.
            final Actor actor = buffer.readBoolean() ? new Actor(Types.VAR_INT.readPrimitive(buffer), Types.UUID.read(buffer)) : null;
            final int size = Types.VAR_INT.readPrimitive(buffer);
            // The size is checked against the 64 KiB cap and the remaining bytes before the array
            // is allocated, so an oversized length fails here instead of in readBytes.
            if (size < 0 || size > 64 * 1024 || size > buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid Java particle fallback size");
            }
            final byte[] fallback = new byte[size];
            buffer.readBytes(fallback);
            return new NativeParticlePlaybackMessage(effect, origin, actor, fallback);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeParticlePlaybackMessage value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            SpawnParticleEffect.TYPE.write(buffer, value.effect);
            BedrockTypes.POSITION_3F.write(buffer, value.origin);
            buffer.writeBoolean(value.actor != null);
            if (value.actor != null) {
                Types.VAR_INT.writePrimitive(buffer, value.actor.javaId);
                Types.UUID.write(buffer, value.actor.javaUuid);
            }
            Types.VAR_INT.writePrimitive(buffer, value.fallback.length);
            buffer.writeBytes(value.fallback);
        }
    };

    public NativeParticlePlaybackMessage {
        // An actor must be present exactly when the effect's actor unique id is not -1, and absent
        // when it is -1.
        if (effect.actorUniqueId() == -1L != (actor == null)) {
            throw new IllegalArgumentException("Particle actor identity does not match its source");
        }
        if (fallback.length > 64 * 1024) {
            throw new IllegalArgumentException("Java particle fallback exceeds its size limit");
        }
        // The array is copied on construction and again on each access, so callers cannot change
        // the stored fallback.
        fallback = Arrays.copyOf(fallback, fallback.length);
    }

    public byte[] fallback() {
        return Arrays.copyOf(fallback, fallback.length);
    }

    /**
     * Parses the effect's Molang variables again on each call; a parse failure surfaces as
     * IOException.
     */
    public MolangVariables variables() throws IOException {
        return MolangVariables.parse(effect.molangVariables());
    }

    /**
     * Needs ChannelStorage attached to the connection, and looks up CHANNEL among the channels it
     * holds.
     */
    public static boolean supports(final UserConnection user) {
        return user.get(ChannelStorage.class).hasChannel(CHANNEL);
    }

    /**
     * Identifies the Java-side entity by both its numeric id and its UUID.
     */
    public record Actor(int javaId, UUID javaUuid) {
    }
}

/*
 * Describes a fishing hook event of one of three kinds, with the fish's horizontal offset and
 * angle, and turns it into particle emissions placed around the hook. An event is built either
 * from actor metadata through fromMetadata or decoded from the channel payload. Both paths go
 * through the constructor, which requires a positive entity ID and finite floats. particles
 * chooses the emissions by kind, using the static helpers for a bite and hook-relative positions
 * for the other two kinds.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.api.util.BedrockTrigonometry;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

public record NativeFishingEvent(int entityId, UUID uuid, Kind kind, float fishX, float fishZ, float fishAngle) {

    public static final String CHANNEL = "viabedrock:fishing_event_v1";
    public static final List<String> BITE_EFFECTS = List.of(
        "minecraft:fish_hook_particle",
        "minecraft:water_wake_particle",
        "minecraft:water_wake_particle");

    public NativeFishingEvent {
        Objects.requireNonNull(uuid);
        Objects.requireNonNull(kind);
        if (!Float.isFinite(fishX) || !Float.isFinite(fishZ) || !Float.isFinite(fishAngle))
            throw new IllegalArgumentException("Invalid fishing metadata");
        if (entityId <= 0) throw new IllegalArgumentException("Invalid fishing hook entity ID");
    }

    /**
     * Lowers the given vertical velocity by 0.5 after narrowing it to float; for example, 0.2
     * becomes -0.3.
     */
    public static float verticalVelocity(final double current) {
        return (float) current - 0.5f;
    }

    public static Position3f particleOrigin(final Position3f hook, final float boxMinY) {
        // Keeps the hook's x and z and uses the block level above the box bottom: a boxMinY of
        // 62.4 gives y 63.
        return new Position3f(hook.x(), (float) Math.floor(boxMinY) + 1, hook.z());
    }

    public static Position3f particleDirection(final float boxWidth) {
        // With a box width of 0.25 this gives (6, 0, 0.25).
        return new Position3f(20 * boxWidth + 1, 0, boxWidth);
    }

    public Position3f waterPosition(final Position3f hook, final float boxMinY) {
        // Each coordinate is floored to a block. Hook x 10.7 with fishX -0.9 gives 9.8, which
        // floors to 9, and y reduces to floor(boxMinY).
        return new Position3f((float) Math.floor(hook.x() + fishX),
            (float) Math.floor((float) Math.floor(boxMinY) + 1 - 1),
            (float) Math.floor(hook.z() + fishZ));
    }

    public List<Emission> particles(final Position3f hook, final float boxMinY, final float boxWidth, final float random, final boolean water) {
        // BITE emits three effects at the same origin and direction, and only the middle one is
        // flagged legacy.
        if (kind == Kind.BITE) {
            final Position3f origin = particleOrigin(hook, boxMinY), direction = particleDirection(boxWidth);
            return List.of(
                new Emission(BITE_EFFECTS.getFirst(), origin, direction, false),
                new Emission(BITE_EFFECTS.get(1), origin, direction, true),
                new Emission(BITE_EFFECTS.getLast(), origin, direction, false));
        }
        // TEASE emits one splash at the water block position only when water is true, and nothing
        // otherwise.
        if (kind == Kind.TEASE) return water
            ? List.of(new Emission("minecraft:water_splash_particle", waterPosition(hook, boxMinY), new Position3f(0.1f, 0.1f, 0.1f), false))
            : List.of();
        // The remaining kind is APPROACH: particles start at the fish offset from the hook, 0.9
        // above floor(boxMinY).
        final Position3f origin = new Position3f(hook.x() + fishX, (float) Math.floor(boxMinY) + 0.9f, hook.z() + fishZ);
        final float sine = BedrockTrigonometry.sine(fishAngle), cosine = BedrockTrigonometry.cosine(fishAngle);
        final List<Emission> effects = new ArrayList<>(3);
        // The fish position particle appears only when random is below 0.15, so this branch
        // returns two or three emissions.
        if (0.15f > random) effects.add(new Emission("minecraft:fish_pos_particle", origin, new Position3f(sine, 0.1f, cosine), false));
        // The two wake particles move in mirrored directions; with sine 0 and cosine 1 their
        // velocities are (-0.004, 0.01, 0) and (0.004, 0.01, -0).
        final float x = cosine * 0.004f, z = sine * 0.004f;
        effects.add(new Emission("minecraft:water_wake_particle", origin, new Position3f(-x, 0.01f, z), true));
        effects.add(new Emission("minecraft:water_wake_particle", origin, new Position3f(x, 0.01f, -z), true));
        return List.copyOf(effects);
    }

    public enum Kind {
        /**
         * These ids are the wire values that write emits and fromId parses; any other id is
         * rejected.
         */
        APPROACH(12), BITE(13), TEASE(14);

        private final int id;

        Kind(final int id) {
            this.id = id;
        }

        public static Kind fromId(final int id) {
            return switch (id) {
                case 12 -> APPROACH;
                case 13 -> BITE;
                case 14 -> TEASE;
                default -> throw new IllegalArgumentException("Unknown fishing event: " + id);
            };
        }
    }

    public record Emission(String identifier, Position3f origin, Position3f direction, boolean legacy) {
    }

    public static NativeFishingEvent fromMetadata(final int entityId, final UUID uuid, final Kind kind, final Map<ActorDataIds, EntityData> metadata) {
        return new NativeFishingEvent(entityId, uuid, kind, metadataFloat(metadata, ActorDataIds.FISHX), metadataFloat(metadata, ActorDataIds.FISHZ), metadataFloat(metadata, ActorDataIds.FISHANGLE));
    }

    private static float metadataFloat(final Map<ActorDataIds, EntityData> metadata, final ActorDataIds id) {
        final EntityData data = metadata.get(id);
        // A missing entry, a non-float type or a non-finite value reads as 0, so metadata alone
        // cannot make the constructor's finiteness check fail.
        return data != null && data.dataType() == EntityDataTypesBedrock.FLOAT && data.value() instanceof final Float value && Float.isFinite(value) ? value : 0;
    }

    public static final Type<NativeFishingEvent> TYPE = new Type<>(NativeFishingEvent.class) {
        @Override
        public NativeFishingEvent read(final ByteBuf buffer) {
            if (buffer.readableBytes() > 48 || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225)
                throw new IllegalArgumentException("Unsupported fishing event message");
            // Fields are read left to right in the order write uses: entity ID, UUID, kind byte,
            // then fishX, fishZ and fishAngle. The constructor then rejects a non-positive ID or
            // non-finite floats.
            final NativeFishingEvent message = new NativeFishingEvent(Types.VAR_INT.readPrimitive(buffer), Types.UUID.read(buffer), Kind.fromId(buffer.readUnsignedByte()), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing fishing event data");
            return message;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeFishingEvent message) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, message.entityId);
            Types.UUID.write(buffer, message.uuid);
            buffer.writeByte(message.kind.id);
            buffer.writeFloat(message.fishX);
            buffer.writeFloat(message.fishZ);
            buffer.writeFloat(message.fishAngle);
        }
    };
}

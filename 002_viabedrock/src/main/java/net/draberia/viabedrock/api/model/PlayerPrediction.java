/*
 * Encodes one predicted movement frame for a player channel. The layout is two header VarInts (7
 * and 2225), a VarLong frame id, position and motion as float triples, one flag byte and a float
 * item-use scale. The record constructor rejects negative frame ids, non-finite vectors and a
 * negative or non-finite scale, so decoded and locally built predictions meet the same rules.
 * matches compares the position per axis with a tolerance.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.draberia.viabedrock.protocol.model.Position3f;

public record PlayerPrediction(long frameId, Position3f position, Position3f motion, PlayerPosture posture, boolean horizontalCollision, boolean verticalCollision, boolean groundJump, boolean inWater, float itemUseScale) {

    public static final String CHANNEL = "viabedrock:player_prediction_v7";

    public static final Type<PlayerPrediction> TYPE = new Type<>(PlayerPrediction.class) {
        @Override
        public PlayerPrediction read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 7 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported player prediction");
            }
            final long frameId = Types.VAR_LONG.readPrimitive(buffer);
            final Position3f position = readVector(buffer);
            final Position3f motion = readVector(buffer);
            // Seven bits are used: 1 swimming, 2 horizontal collision, 4 vertical collision, 8
            // ground jump, 16 crawling, 32 sneaking, 64 in water. The top bit must be clear.
            final int flags = buffer.readUnsignedByte();
            if ((flags & ~0x7F) != 0) {
                throw new IllegalArgumentException("Invalid player prediction flags");
            }
            final float itemUseScale = buffer.readFloat();
            // PlayerPosture receives swimming, crawling and sneaking, in that order, from bits 1,
            // 0x10 and 0x20.
            return new PlayerPrediction(frameId, position, motion, new PlayerPosture((flags & 1) != 0, (flags & 0x10) != 0, (flags & 0x20) != 0), (flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0, (flags & 0x40) != 0, itemUseScale);
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerPrediction prediction) {
            Types.VAR_INT.writePrimitive(buffer, 7);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_LONG.writePrimitive(buffer, prediction.frameId);
            writeVector(buffer, prediction.position);
            writeVector(buffer, prediction.motion);
            // This must mirror the bit layout that read decodes.
            buffer.writeByte((prediction.posture.swimming() ? 1 : 0) | (prediction.horizontalCollision ? 2 : 0) | (prediction.verticalCollision ? 4 : 0) | (prediction.groundJump ? 8 : 0) | (prediction.posture.crawling() ? 16 : 0) | (prediction.posture.sneaking() ? 32 : 0) | (prediction.inWater ? 64 : 0));
            buffer.writeFloat(prediction.itemUseScale);
        }
    };

    public PlayerPrediction {
        Objects.requireNonNull(posture, "posture");
        if (frameId < 0) {
            throw new IllegalArgumentException("Invalid player prediction frame identity");
        }
        requireFinite(position);
        requireFinite(motion);
        if (!java.lang.Float.isFinite(itemUseScale) || itemUseScale < 0) {
            throw new IllegalArgumentException("Invalid item-use movement scale");
        }
    }

    /**
     * All three axes must be within tolerance. A null expected value throws NullPointerException.
     */
    public boolean matches(final Position3f expected) {
        return close(this.position.x(), expected.x()) && close(this.position.y(), expected.y()) && close(this.position.z(), expected.z());
    }

    private static boolean close(final float first, final float second) {
        // The tolerance is the larger of 0.001 and two ulps of the expected value. Near 100000,
        // where one float ulp is 0.0078125, the ulp term allows a difference of 0.015625. A NaN
        // expected value never matches.
        return Math.abs(first - second) <= Math.max(0.001F, Math.ulp(second) * 2F);
    }

    private static void requireFinite(final Position3f value) {
        // A null vector raises IllegalArgumentException here, not NullPointerException.
        if (value == null || !java.lang.Float.isFinite(value.x()) || !java.lang.Float.isFinite(value.y()) || !java.lang.Float.isFinite(value.z())) {
            throw new IllegalArgumentException("Non-finite player prediction");
        }
    }

    private static Position3f readVector(final ByteBuf buffer) {
        return new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    private static void writeVector(final ByteBuf buffer, final Position3f value) {
        buffer.writeFloat(value.x());
        buffer.writeFloat(value.y());
        buffer.writeFloat(value.z());
    }
}

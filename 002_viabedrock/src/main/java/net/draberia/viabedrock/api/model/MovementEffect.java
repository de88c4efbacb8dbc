/*
 * Records a timed movement effect for an entity together with server-tick and client or input
 * frame context, and reports how many frames of it remain. TYPE encodes version 3 and the value
 * 2225, then three varints and five varlongs in declaration order. remainingAt counts from the
 * input clock when inputFrame is non-negative and otherwise from clientFrame. A duration of -1 is
 * treated as unbounded and reported as -1.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.MovementEffectType;

public record MovementEffect(int entityId, int type, int duration, long serverTick, long clientFrame,
                             long inputTick, long inputFrame, long historyStartTick) {

    public static final String CHANNEL = "viabedrock:movement_effect_v3";
    public static final Type<MovementEffect> TYPE = new Type<>(MovementEffect.class) {
        @Override
        public MovementEffect read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 3 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported movement effect");
            }
            return new MovementEffect(Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer),
                    Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final MovementEffect value) {
            Types.VAR_INT.writePrimitive(buffer, 3);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.VAR_INT.writePrimitive(buffer, value.type);
            Types.VAR_INT.writePrimitive(buffer, value.duration);
            Types.VAR_LONG.writePrimitive(buffer, value.serverTick);
            Types.VAR_LONG.writePrimitive(buffer, value.clientFrame);
            Types.VAR_LONG.writePrimitive(buffer, value.inputTick);
            Types.VAR_LONG.writePrimitive(buffer, value.inputFrame);
            Types.VAR_LONG.writePrimitive(buffer, value.historyStartTick);
        }
    };

    public MovementEffect {
        // -1 marks an absent frame, and anything lower is invalid.
        if (clientFrame < -1 || inputFrame < -1) throw new IllegalArgumentException("Invalid movement effect context");
    }

    public boolean isGlideBoost() {
        return this.type == MovementEffectType.GLIDE_BOOST.getValue();
    }

    /**
     * Durations below -1 clamp to 0 and -1 passes through. If serverTick is at or after tick,
     * compared unsigned, the base is returned unchanged. Otherwise the base shrinks by the gap,
     * never below 0: duration 20, serverTick 100 and tick 105 give 15.
     */
    public int adjustedDuration(final long tick) {
        final int base = this.duration < -1 ? 0 : this.duration;
        return base == -1 || Long.compareUnsigned(this.serverTick, tick) >= 0 ? base : Math.max(0, (int) this.serverTick - (int) tick + base);
    }

    /**
     * True when there is a frame to count from, or when the duration is zero or negative,
     * including the unbounded -1.
     */
    public boolean hasTiming() {
        return this.clientFrame >= 0 || this.duration <= 0 || hasInputClock();
    }

    private boolean hasInputClock() {
        return this.inputFrame >= 0;
    }

    /**
     * A negative frame, or a frame before the start, yields 0. On the client clock, clientFrame 10
     * with duration 20 gives 15 at frame 15 and 0 at frame 40. An unbounded client-clock effect
     * with no client frame still reports -1.
     */
    public int remainingAt(final long frame) {
        if (frame < 0) return 0;
        final long start;
        final int remaining;
        if (hasInputClock()) {
            start = this.inputFrame;
            remaining = adjustedDuration(this.inputTick);
        } else {
            start = this.clientFrame;
            remaining = this.duration < -1 ? 0 : this.duration;
            if (remaining == -1 && start < 0) return -1;
        }
        if (start < 0 || frame < start) return 0;
        return remaining == -1 ? -1 : (int) Math.max(0, remaining - (frame - start));
    }

    /**
     * Active while unbounded or while any frames remain.
     */
    public boolean activeAt(final long frame) {
        final int remaining = remainingAt(frame);
        return remaining == -1 || remaining > 0;
    }

}

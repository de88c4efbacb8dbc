/*
 * Holds a spline camera request and its encoding on the camera_spline channel, and evaluates the
 * curve point for a given progress. The compact constructor copies and validates the points, at
 * maps overall progress to one segment and a local t, and curve evaluates the uniform Catmull-Rom
 * polynomial per axis. Progress comes from the caller; this record holds no clock.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A free camera that travels through the points (a Catmull-Rom curve through all of them) over
 * duration seconds with the easing, looking at an actor when one is named and along its path
 * otherwise.
 */
public record CameraSplineState(long sequence, List<CameraPose.Vector> points, float duration, CameraEase ease, Long targetUniqueId) {

    public static final String CHANNEL = "viabedrock:camera_spline";
    /**
     * The points are a VarInt count and the points; the target a presence flag and the id.
     */
    public static final Type<CameraSplineState> TYPE = new Type<>(CameraSplineState.class) {
        @Override
        public CameraSplineState read(final ByteBuf buffer) {
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final int count = Types.VAR_INT.readPrimitive(buffer);
            // Each point takes 12 bytes, so a count larger than the readable bytes allow is
            // rejected before the list is allocated.
            if (count < 0 || count > buffer.readableBytes() / 12) throw new IllegalArgumentException("Invalid camera spline length");
            final List<CameraPose.Vector> points = new ArrayList<>(count);
            for (int i = 0; i < count; i++) points.add(CameraPose.Vector.TYPE.read(buffer));
            // The remaining fields are read left to right as arguments, matching write; an unknown
            // ease ordinal throws ArrayIndexOutOfBoundsException.
            return new CameraSplineState(sequence, points, buffer.readFloat(), CameraEase.values()[Types.VAR_INT.readPrimitive(buffer)], buffer.readBoolean() ? buffer.readLong() : null);
        }

        @Override
        public void write(final ByteBuf buffer, final CameraSplineState value) {
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_INT.writePrimitive(buffer, value.points.size());
            for (final CameraPose.Vector point : value.points) CameraPose.Vector.TYPE.write(buffer, point);
            buffer.writeFloat(value.duration);
            Types.VAR_INT.writePrimitive(buffer, value.ease.ordinal());
            buffer.writeBoolean(value.targetUniqueId != null);
            if (value.targetUniqueId != null) buffer.writeLong(value.targetUniqueId);
        }
    };

    public CameraSplineState {
        // The copy is unmodifiable and detached from the caller's list; List.copyOf also throws on
        // a null list or a null point.
        points = List.copyOf(points);
        Objects.requireNonNull(ease);
        // Two points are needed because at reads the points at segment and segment + 1; the
        // negated test also rejects a NaN duration.
        if (sequence < 0L || points.size() < 2 || !(duration >= 0.0F)) throw new IllegalArgumentException("Invalid camera spline state");
    }

    /**
     * The point at progress 0..1 along the curve.
     */
    public CameraPose.Vector at(final float progress) {
        // Example with 4 points: progress 0.5 gives scaled 1.5, segment 1 and t 0.5, halfway
        // between points 1 and 2.
        final float scaled = Math.clamp(progress, 0.0F, 1.0F) * (this.points.size() - 1);
        // At progress 1 scaled equals size - 1, so the segment is held at the last one with t = 1,
        // which returns the final point.
        final int segment = Math.min((int) scaled, this.points.size() - 2);
        final float t = scaled - segment;
        // At the ends the missing neighbour is replaced by the end point itself, so the curve
        // still starts and ends on the first and last points.
        final CameraPose.Vector p0 = this.points.get(Math.max(0, segment - 1)), p1 = this.points.get(segment);
        final CameraPose.Vector p2 = this.points.get(segment + 1), p3 = this.points.get(Math.min(this.points.size() - 1, segment + 2));
        return new CameraPose.Vector(curve(p0.x(), p1.x(), p2.x(), p3.x(), t), curve(p0.y(), p1.y(), p2.y(), p3.y(), t), curve(p0.z(), p1.z(), p2.z(), p3.z(), t));
    }

    private static float curve(final float p0, final float p1, final float p2, final float p3, final float t) {
        // t = 0 gives p1 and t = 1 gives p2, so consecutive segments join exactly at the points.
        return 0.5F * (2.0F * p1 + (p2 - p0) * t + (2.0F * p0 - 5.0F * p1 + 4.0F * p2 - p3) * t * t + (3.0F * p1 - p0 - 3.0F * p2 + p3) * t * t * t);
    }
}

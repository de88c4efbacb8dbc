/*
 * Names a set of easing curves and turns progress into an eased factor; each out and in-out curve
 * is derived from its in curve, picked by the suffix after the last underscore.
 */
package net.draberia.viabedrock.api.model;

import java.util.Locale;

/**
 * The easing curves the server names for camera transitions and UI animations ("linear",
 * "in_out_quad", "out_bounce", ...). Each maps progress 0..1 to a factor that starts at 0 and ends
 * at 1. The out form mirrors the in form, and in_out runs the in form at double speed up to the
 * middle and the out form after it.
 */
public enum CameraEase {
    LINEAR, SPRING,
    IN_QUAD, OUT_QUAD, IN_OUT_QUAD,
    IN_CUBIC, OUT_CUBIC, IN_OUT_CUBIC,
    IN_QUART, OUT_QUART, IN_OUT_QUART,
    IN_QUINT, OUT_QUINT, IN_OUT_QUINT,
    IN_SINE, OUT_SINE, IN_OUT_SINE,
    IN_EXPO, OUT_EXPO, IN_OUT_EXPO,
    IN_CIRC, OUT_CIRC, IN_OUT_CIRC,
    IN_BOUNCE, OUT_BOUNCE, IN_OUT_BOUNCE,
    IN_BACK, OUT_BACK, IN_OUT_BACK,
    IN_ELASTIC, OUT_ELASTIC, IN_OUT_ELASTIC;

    /**
     * Unknown or null names give LINEAR.
     */
    public static CameraEase fromName(final String name) {
        if (name != null) {
            for (final CameraEase ease : values()) {
                // The comparison ignores case and uses the constant name, so "In_Out_Quad" gives
                // IN_OUT_QUAD, while "in-out-quad" falls back to LINEAR.
                if (ease.name().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) return ease;
            }
        }
        return LINEAR;
    }

    public float factor(final float progress) {
        // Progress outside 0..1 is clamped first, so factor(2) equals factor(1).
        final double t = Math.clamp(progress, 0.0F, 1.0F);
        if (this == LINEAR) return (float) t;
        // A spring overshoots and settles: 1 - cos(4.5 pi t) e^(-6 t), exactly 1 at the end.
        if (this == SPRING) return t >= 1.0 ? 1.0F : (float) (1.0 - Math.cos(4.5 * Math.PI * t) * Math.exp(-6.0 * t));
        final String name = this.name();
        // IN_OUT_QUAD yields "QUAD"; the prefix then picks the form.
        final String curve = name.substring(name.lastIndexOf('_') + 1);
        final double value;
        if (name.startsWith("IN_OUT_")) {
            // For quad, t = 0.25 gives 0.5 squared over 2, which is 0.125, and t = 0.75 gives 1 -
            // 0.125 = 0.875.
            value = t < 0.5 ? in(curve, 2.0 * t) / 2.0 : 1.0 - in(curve, 2.0 - 2.0 * t) / 2.0;
        } else if (name.startsWith("OUT_")) {
            // For quad, t = 0.5 gives 1 - 0.25 = 0.75.
            value = 1.0 - in(curve, 1.0 - t);
        } else {
            value = in(curve, t);
        }
        return (float) value;
    }

    private static double in(final String curve, final double t) {
        return switch (curve) {
            case "QUAD" -> t * t;
            case "CUBIC" -> t * t * t;
            case "QUART" -> t * t * t * t;
            case "QUINT" -> t * t * t * t * t;
            case "SINE" -> 1.0 - Math.cos(t * Math.PI / 2.0);
            case "EXPO" -> t == 0.0 ? 0.0 : Math.pow(2.0, 10.0 * t - 10.0);
            case "CIRC" -> 1.0 - Math.sqrt(1.0 - t * t);
            case "BOUNCE" -> 1.0 - bounce(1.0 - t);
            // Back dips below zero before it rises: t = 0.5 gives about -0.088.
            case "BACK" -> 2.70158 * t * t * t - 1.70158 * t * t;
            // Only ELASTIC reaches this branch; its end points are returned directly, so the curve
            // is exactly 0 and 1 there.
            default -> t == 0.0 || t == 1.0 ? t : -Math.pow(2.0, 10.0 * t - 10.0) * Math.sin((10.0 * t - 10.75) * (2.0 * Math.PI / 3.0));
        };
    }

    /**
     * The out form of the bounce: four parabolic arcs of falling height.
     */
    private static double bounce(final double t) {
        if (t < 1.0 / 2.75) return 7.5625 * t * t;
        // The arcs meet one another at a height of 1, like a ball touching the ground; at t = 1
        // the last arc gives 0.015625 + 0.984375 = 1.
        final double arc = t < 2.0 / 2.75 ? 1.5 : t < 2.5 / 2.75 ? 2.25 : 2.625;
        final double u = t - arc / 2.75;
        return 7.5625 * u * u + (arc == 1.5 ? 0.75 : arc == 2.25 ? 0.9375 : 0.984375);
    }
}

/*
 * Holds per-thread shader state for server actor rendering: an alpha reference, a mask flag and a
 * player fade flag. bind sets all three for the duration of a callback and restores the earlier
 * values afterwards, so binds can nest. reference returns the caller's fallback while no reference
 * is bound.
 */
package com.viaversion.viafabricplus.bedrock.render;

/**
 * Current fragment-alpha reference for server actor shaders.
 *
 * <p>An unbound reference is NaN, in which case callers get their fallback.</p>
 */
public final class BedrockShaderAlpha {
    public static final float OPAQUE_REFERENCE = -1.0F;

    /**
     * Each thread has its own state, so a bind on one thread is never seen by another.
     */
    private static final ThreadLocal<State> REFERENCE = ThreadLocal.withInitial(State::new);

    private BedrockShaderAlpha() {
    }

    public static float reference(float fallback) {
        float value = REFERENCE.get().reference;
        return Float.isNaN(value) ? fallback : value;
    }

    public static void bind(float reference, Runnable action) {
        bind(reference, false, action);
    }

    public static boolean masked() {
        return REFERENCE.get().masked;
    }

    public static boolean playerFade() {
        return REFERENCE.get().playerFade;
    }

    public static void bind(float reference, boolean masked, Runnable action) {
        bind(reference, masked, false, action);
    }

    public static void bind(
        float reference,
        boolean masked,
        boolean playerFade,
        Runnable action
    ) {
        // The earlier values are saved and restored in finally, so a nested bind or an exception
        // in the action leaves the outer binding intact.
        State current = REFERENCE.get();
        float previous = current.reference;
        boolean previousMask = current.masked;
        boolean previousFade = current.playerFade;
        current.reference = reference;
        current.masked = masked;
        current.playerFade = playerFade;
        try {
            action.run();
        } finally {
            current.reference = previous;
            current.masked = previousMask;
            current.playerFade = previousFade;
        }
    }

    private static final class State {
        /**
         * NaN marks the unbound state that reference maps to the fallback.
         */
        private float reference = Float.NaN;
        private boolean masked;
        private boolean playerFade;
    }
}

/*
 * Keeps a per-thread actor pattern that is visible to code running inside `bind`. The outer value
 * is restored afterwards, so nested binds unwind correctly.
 */
package com.viaversion.viafabricplus.bedrock.render;

/// Holds the actor pattern bound around the current draw on this thread.
public final class BedrockShaderPattern {
    private static final ThreadLocal<BedrockActorPattern> CURRENT = new ThreadLocal<>();

    private BedrockShaderPattern() {
    }

    public static BedrockActorPattern current() {
        return CURRENT.get();
    }

    public static void bind(final BedrockActorPattern pattern, final Runnable draw) {
        final BedrockActorPattern previous = CURRENT.get();
        // A null pattern clears the slot for this draw. The `finally` block restores the outer
        // value even if the draw throws.
        if (pattern == null) CURRENT.remove();
        else CURRENT.set(pattern);
        try {
            draw.run();
        } finally {
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }
}

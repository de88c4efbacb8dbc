package com.viaversion.viafabricplus.bedrock.render;

/// Exposes the current Bedrock tint colour to shaders.
public final class BedrockShaderTint {
    private static final ThreadLocal<BedrockActorTint> CURRENT = new ThreadLocal<>();

    private BedrockShaderTint() {
    }

    /// Returns the colour bound around the current draw, if any.
    public static BedrockActorTint current() {
        return CURRENT.get();
    }

    /// Binds a colour for the duration of one draw.
    public static void bind(final BedrockActorTint tint, final Runnable draw) {
        // Restores the outer tint even if draw throws, so nested binds unwind. A null tint clears
        // the tint for this draw.
        final BedrockActorTint previous = CURRENT.get();
        if (tint == null) CURRENT.remove();
        else CURRENT.set(tint);
        try {
            draw.run();
        } finally {
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }
}

/*
 * Holds one shared camera-shake timeline for the whole client. Shakes enter through accept, move
 * forward by real elapsed time on each advance call, and all end on stop. All state is static, so
 * every caller shares the same timeline and the same frame clock.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.client.Minecraft;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.api.model.CameraShakeTimeline;

/**
 * The camera shakes the server started, advanced once per rendered frame.
 */
public final class BedrockCameraShake {
    private static final CameraShakeTimeline TIMELINE = new CameraShakeTimeline();
    /**
     * Nanosecond timestamp of the last advance. It stays zero until advance first runs.
     */
    private static long previousFrame;

    private BedrockCameraShake() {
    }

    /**
     * Moves the shakes on by the time since the previous frame; the first frame after clear()
     * moves by nothing.
     */
    public static CameraShakeTimeline advance() {
        final long now = System.nanoTime();
        // The gap between calls is turned from nanoseconds into seconds, so calls 16,000,000 ns
        // apart advance the timeline by 0.016 s. While previousFrame is still zero the step is 0,
        // so the very first advance moves nothing.
        TIMELINE.advance(previousFrame == 0L ? 0.0F : (now - previousFrame) / 1_000_000_000.0F);
        previousFrame = now;
        return TIMELINE;
    }

    /**
     * Shaking is drawn only while the player allows screen distortion.
     */
    public static boolean enabled() {
        return Minecraft.getInstance().options.screenEffectScale().get() > 0.0D;
    }

    public static void accept(final CameraShakeState shake) {
        TIMELINE.add(shake);
    }

    /**
     * Ends every running shake.
     */
    public static void stop() {
        TIMELINE.stop();
    }
}

/*
 * Holds a resolved HUD scene with its restart flag and tick count. It rejects a null or oversized
 * scene and ticks outside -1 to 216,000.
 */
package net.draberia.viabedrock.api.model;

public record NativeHudMessage(String scene, boolean restart, int ticks) {

    public static final int ANIMATION_LIFETIME = -1;

    public static final int MAX_BYTES = 16_777_216;

    public NativeHudMessage {
        if (scene == null || scene.length() > MAX_BYTES || ticks < -1 || ticks > 216_000) {
            throw new IllegalArgumentException("Invalid native HUD scene");
        }
    }
}

/*
 * Keeps a smoothed pitch and yaw across calls; each sample moves them toward the current
 * interpolated camera rotation by an amount that depends on the real time elapsed.
 */
package com.viaversion.viafabricplus.bedrock.render;

/**
 * The lagging view rotation that sways Bedrock's first-person arms: it follows the camera,
 * closing half the gap every tick's worth (1/20 s) of real time.
 */
final class BedrockFirstPersonCamera {
    private static final double HALF_LIFE_SECONDS = 0.05D;
    private float pitch;
    private float yaw;
    /**
     * NaN until the first sample, which makes that sample snap to the camera.
     */
    private double seconds = Double.NaN;

    /// Follows the interpolated camera rotation; the first sample starts at the camera itself.
    Rotation sample(final float xRotO, final float xRot, final float yRotO, final float yRot, final float partialTick, final double seconds) {
        final float targetPitch = xRotO + (xRot - xRotO) * partialTick;
        final float targetYaw = yRotO + (yRot - yRotO) * partialTick;
        // A clock that goes backwards also snaps instead of extrapolating.
        if (Double.isNaN(this.seconds) || seconds < this.seconds) {
            this.pitch = targetPitch;
            this.yaw = targetYaw;
        } else {
            // Example: 0.1 s after the last sample, 1 - 0.5^2 = 0.75 of the gap is closed.
            final float follow = (float) (1.0D - Math.pow(0.5D, (seconds - this.seconds) / HALF_LIFE_SECONDS));
            this.pitch += (targetPitch - this.pitch) * follow;
            this.yaw += (targetYaw - this.yaw) * follow;
        }
        this.seconds = seconds;
        return new Rotation(this.pitch, this.yaw);
    }

    record Rotation(float pitch, float yaw) {
        static final Rotation ZERO = new Rotation(0.0F, 0.0F);
    }
}

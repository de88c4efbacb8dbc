/*
 * Computes one tick of elytra gliding from the current motion and rotation, applying in order an
 * optional boost, gravity scaled by pitch, conversion of fall into forward speed, conversion of
 * forward speed into climb when looking up, steering towards the look direction, and drag. Each
 * stage reads the motion left by the one before, so the order of the steps decides the result.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.api.util.BedrockTrigonometry;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * One step of elytra gliding, with the game's table trigonometry and float precision.
 */
public final class GlideMovement {

    private static final float RADIANS = (float) (Math.PI / 180.0);

    private GlideMovement() {
    }

    /**
     * Returns the motion after one glide step. The look direction comes from the current pitch and
     * yaw (xRot, yRot); the previous rotation is not used by the glide. An active glide boost
     * first pulls the motion towards 1.5 times the look direction.
     */
    public static Position3f calculate(final Position3f motion, final float xRot, final float yRot, final float xRotO, final float yRotO, final boolean slowFalling, final boolean boost) {
        final float pitch = xRot * RADIANS;
        final float yaw = yRot * RADIANS;
        final float cosPitch = BedrockTrigonometry.cosine(pitch);
        final float sinPitch = BedrockTrigonometry.sine(pitch);
        // Yaw 0 and pitch 0 give a look of (0, 0, 1); yaw 90 gives (-1, 0, 0).
        final float lookX = -BedrockTrigonometry.sine(yaw) * cosPitch;
        final float lookY = -sinPitch;
        final float lookZ = BedrockTrigonometry.cosine(yaw) * cosPitch;
        float x = motion.x();
        float y = motion.y();
        float z = motion.z();
        if (boost) {
            // With motion 0 and look (0, 0, 1) a boost sets z to 0.1 + 0.75 = 0.85.
            x += lookX * 0.1F + (lookX * 1.5F - x) * 0.5F;
            y += lookY * 0.1F + (lookY * 1.5F - y) * 0.5F;
            z += lookZ * 0.1F + (lookZ * 1.5F - z) * 0.5F;
        }
        final float horizontalLook = (float) Math.sqrt(lookX * lookX + lookZ * lookZ);
        // Measured after the boost but before gravity and conversion; the steering below keeps
        // this speed.
        final float horizontalSpeed = (float) Math.sqrt(x * x + z * z);
        final float lift = Math.min(1.0F, cosPitch * cosPitch);
        // Level flight (lift 1) adds -0.02 per step; looking straight down (lift 0) adds the full
        // -0.08, or -0.01 when slow falling.
        y += (slowFalling ? 0.01F : 0.08F) * (-1.0F + lift * 0.75F);
        // Without any horizontal look there is no direction to steer along, so this block is
        // skipped.
        if (horizontalLook > 0.0F) {
            if (y < 0.0F) {
                // Falling converts vertical speed into forward speed.
                final float converted = y * -0.1F * lift;
                x += lookX * converted / horizontalLook;
                y += converted;
                z += lookZ * converted / horizontalLook;
            }
            if (pitch < 0.0F) {
                // Looking up converts forward speed into climb.
                final float climb = horizontalSpeed * -sinPitch * 0.04F;
                x -= lookX * climb / horizontalLook;
                y += climb * 3.2F;
                z -= lookZ * climb / horizontalLook;
            }
            // Example: look (0,0,1), pitch 0 and motion (0,0,1) reach z 1.002 and y -0.018 before
            // this line, which moves z a tenth of the way back to 1, giving 1.0018.
            x += (lookX / horizontalLook * horizontalSpeed - x) * 0.1F;
            z += (lookZ / horizontalLook * horizontalSpeed - z) * 0.1F;
        }
        // Drag keeps 99 percent of horizontal and 98 percent of vertical motion, so the example
        // ends at about (0, -0.0176, 0.9918).
        return new Position3f(x * 0.99F, y * 0.98F, z * 0.99F);
    }
}

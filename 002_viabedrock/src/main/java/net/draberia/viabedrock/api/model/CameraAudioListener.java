/*
 * Describes where sound is heard from as a position plus forward and up unit vectors, given
 * directly or derived from a player's eye and rotation.
 */
package net.draberia.viabedrock.api.model;

/**
 * Where sounds are heard from: a position and the forward and up directions.
 */
public record CameraAudioListener(CameraPose.Vector position, CameraPose.Vector forward, CameraPose.Vector up) {

    /**
     * The player's ears at the eye, from a Java pitch and yaw in degrees.
     */
    public static CameraAudioListener player(final CameraPose.Vector eye, final float xRot, final float yRot) {
        final double pitch = Math.toRadians(xRot), yaw = Math.toRadians(yRot);
        // Pitch 0 and yaw 0 give forward (0, 0, 1) and up (0, 1, 0); pitch 90 gives forward (0,
        // -1, 0) and up (0, 0, 1), so up always stays at right angles to forward.
        final CameraPose.Vector forward = new CameraPose.Vector((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch), (float) (Math.cos(yaw) * Math.cos(pitch)));
        final CameraPose.Vector up = new CameraPose.Vector((float) (-Math.sin(yaw) * Math.sin(pitch)), (float) Math.cos(pitch), (float) (Math.cos(yaw) * Math.sin(pitch)));
        return new CameraAudioListener(eye, forward, up);
    }
}

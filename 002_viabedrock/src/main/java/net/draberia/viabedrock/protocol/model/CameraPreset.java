package net.draberia.viabedrock.protocol.model;

/**
 * A camera preset of CameraPresets: its name and its aim-assist block (null when it has none),
 * then the parent it inherits from (empty for a built-in camera) and the settings the camera
 * instructions use, each null when the preset leaves it to its parent: the position of a free
 * camera, its pitch and yaw in degrees, the follow radius, the offset from the followed actor and
 * whether sounds are heard from the player rather than the camera.
 */
public record CameraPreset(String name, AimAssist aimAssist, String parent, Position3f position, Position2f rotation, Float radius, Position3f entityOffset, Boolean playerAudio) {

    /**
     * The aim-assist preset to use, or null for the default one.
     */
    public record AimAssist(String preset) {
    }

}

package net.draberia.viabedrock.protocol.model;

/**
 * A camera preset of CameraPresets: its name and its aim-assist block (null when it has none).
 */
public record CameraPreset(String name, AimAssist aimAssist) {

    /**
     * The aim-assist preset to use, or null for the default one.
     */
    public record AimAssist(String preset) {
    }

}

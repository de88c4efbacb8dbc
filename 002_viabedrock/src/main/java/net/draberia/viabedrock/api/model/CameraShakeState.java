package net.draberia.viabedrock.api.model;

/**
 * One shake the server started: its intensity, how long it lasts in seconds, and its type
 * (POSITIONAL moves the camera, ROTATIONAL turns it).
 */
public record CameraShakeState(float intensity, float duration, int type) {

    public static final int POSITIONAL = 0;
    public static final int ROTATIONAL = 1;

    public CameraShakeState {
        if (!(intensity >= 0.0F) || !(duration >= 0.0F) || type != POSITIONAL && type != ROTATIONAL) {
            throw new IllegalArgumentException("Invalid camera shake");
        }
    }

    /**
     * The summed intensity of each type at one moment.
     */
    public record Snapshot(float positional, float rotational) {
    }
}

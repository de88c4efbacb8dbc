package net.draberia.viabedrock.api.model;

import java.util.Objects;

/**
 * A free camera at a fixed position that keeps looking at an actor's centre plus an offset.
 */
public record CameraTrackingState(long sequence, CameraPose.Vector position, long targetUniqueId, CameraPose.Vector targetOffset) {

    public CameraTrackingState {
        Objects.requireNonNull(position);
        Objects.requireNonNull(targetOffset);
        if (sequence < 0L) throw new IllegalArgumentException("Invalid camera tracking state");
    }
}

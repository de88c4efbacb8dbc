package net.draberia.viabedrock.api.model;

import java.util.Objects;

/**
 * A boom camera that orbits an actor: the snapshot sequence it belongs to, the actor's unique id
 * (null for the local player), the orbit radius and an offset added to the actor's centre.
 */
public record CameraFollowState(long sequence, Long targetUniqueId, float radius, CameraPose.Vector offset) {

    public CameraFollowState {
        Objects.requireNonNull(offset);
        if (sequence < 0L || !(radius > 0.0F) || !Float.isFinite(radius)) throw new IllegalArgumentException("Invalid camera follow state");
    }
}

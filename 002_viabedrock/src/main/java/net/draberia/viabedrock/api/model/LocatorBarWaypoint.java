/*
 * Describes one locator bar waypoint as an immutable record with two nested records: Size for the
 * icon's width and height, and Position for a point plus a dimension number.
 */
package net.draberia.viabedrock.api.model;

import java.util.Objects;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * One locator bar waypoint: whether it shows, its icon texture, size and ARGB colour, and where
 * it is. With client position authority and an actor, the client follows the actor itself;
 * otherwise the sent position (null when there is none) is used.
 */
public record LocatorBarWaypoint(boolean visible, String texture, Size size, int color, boolean clientPositionAuthority, Long actorUniqueId, Position position) {

    /**
     * Only texture and size are required; actorUniqueId and position may be null when there is no
     * actor or no sent position.
     */
    public LocatorBarWaypoint {
        Objects.requireNonNull(texture);
        Objects.requireNonNull(size);
    }

    public record Size(float width, float height) {
    }

    public record Position(Position3f position, int dimension) {
        public Position {
            Objects.requireNonNull(position);
        }
    }
}

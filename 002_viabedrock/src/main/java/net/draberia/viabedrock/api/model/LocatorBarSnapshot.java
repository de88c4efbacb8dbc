package net.draberia.viabedrock.api.model;

import java.util.Map;
import java.util.UUID;

/**
 * The waypoints the locator bar shows, by waypoint id.
 */
public record LocatorBarSnapshot(Map<UUID, LocatorBarWaypoint> waypoints) {

    public LocatorBarSnapshot {
        waypoints = Map.copyOf(waypoints);
    }
}

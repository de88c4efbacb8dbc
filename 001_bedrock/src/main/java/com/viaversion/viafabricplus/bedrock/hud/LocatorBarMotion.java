/*
 * Keeps a smoothed, observer-relative offset for each waypoint UUID. advance moves the stored
 * offset toward the new one by an exponential factor of the elapsed seconds and returns observer
 * plus offset. An entry is removed when its waypoint has no target, is left out of retain, or the
 * map is cleared.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Smooths each waypoint's position so icons glide instead of jumping between server updates.
 */
final class LocatorBarMotion {
    /**
     * The share of the remaining distance covered per second, as an exponential rate.
     */
    private static final double RATE = 10.0D;
    /**
     * Jumps larger than this many blocks (squared) are taken at once, as teleports.
     */
    private static final double SNAP = 64.0D * 64.0D;
    /**
     * Smoothed offsets from the observer.
     */
    private final Map<UUID, Vec3> shown = new HashMap<>();

    void retain(final Set<UUID> waypoints) {
        // Drops smoothing state for waypoints missing from the given set, so a waypoint that comes
        // back starts from its true offset.
        this.shown.keySet().retainAll(waypoints);
    }

    /**
     * The offset from the observer is smoothed rather than the position, so the player's own
     * movement never makes icons lag.
     *
     * @return the smoothed position, or null when the waypoint has no position this frame
     */
    Vec3 advance(final UUID waypoint, final Vec3 target, final Vec3 observer, final float seconds) {
        if (target == null) {
            this.shown.remove(waypoint);
            return null;
        }
        final Vec3 offset = target.subtract(observer);
        final Vec3 previous = this.shown.get(waypoint);
        // At 1/60 s the factor is 1 - e^(-10/60) ≈ 0.154, so an icon 10 blocks off moves about 1.5
        // blocks closer. A first sighting, or a jump of more than 64 blocks, takes the new offset
        // directly. Negative seconds are clamped to 0, which gives a factor of 0 and no movement.
        final Vec3 next = previous == null || previous.distanceToSqr(offset) > SNAP
                ? offset
                : previous.add(offset.subtract(previous).scale(1.0D - Math.exp(-RATE * Math.max(0.0F, seconds))));
        this.shown.put(waypoint, next);
        return observer.add(next);
    }

    void clear() {
        this.shown.clear();
    }
}

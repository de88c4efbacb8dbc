/*
 * Moves an axis-aligned box against obstacle boxes. recover first checks whether the body already
 * overlaps some obstacle by no more than the step on the shallowest axis. If so, it sweeps the
 * requested motion one axis at a time in y, x, z order, pushing out of shallow overlaps and
 * clipping against the other obstacles, and returns the summed offset. clip is public and works on
 * its own for one obstacle and one delta.
 */
package net.draberia.viabedrock.api.model;

import java.util.List;

import net.draberia.viabedrock.protocol.model.Position3f;

public final class CollisionContact {

    private static final float CONTACT_EPSILON = 1e-6F;

    private CollisionContact() {
    }

    /**
     * Returns null when no obstacle overlaps the body shallowly enough for contact recovery.
     */
    public static Position3f recover(
            final Box body,
            final Position3f requested,
            final List<Box> obstacles,
            final Position3f step
    ) {
        boolean contact = false;
        for (final Box obstacle : obstacles) {
            final Overlap overlap = overlap(obstacle, body);
            // An obstacle counts as contact only when its shallowest penetration is no deeper than
            // the step on that axis; a single such obstacle is enough to start recovery.
            if (overlap == null || !(overlap.depth <= component(step, overlap.axis))) continue;
            contact = true;
            break;
        }
        if (!contact) return null;
        Box current = body;
        Position3f resolved = Position3f.ZERO;
        // Each pass starts from the requested motion on its own axis only, and the box is moved
        // before the next pass, so the later axes test against the updated position.
        for (final int axis : new int[]{1, 0, 2}) {
            Position3f allowed = with(Position3f.ZERO, axis, component(requested, axis));
            for (int i = obstacles.size() - 1; i >= 0; i--) {
                final Overlap overlap = overlap(obstacles.get(i), current);
                // A shallow overlap sets a floor (for a positive amount) or a ceiling (for a
                // negative one) on the overlap axis, which can differ from the sweep axis; for
                // example, amount -0.2 against a component of 0 gives -0.2.
                if (overlap != null && !(overlap.depth > component(step, overlap.axis))) {
                    final float component = component(allowed, overlap.axis);
                    allowed = with(allowed, overlap.axis, overlap.amount > 0F
                            ? Math.max(component, overlap.amount)
                            : Math.min(component, overlap.amount));
                    continue;
                }
                // Deeper overlaps and separated obstacles are limited by clip instead.
                allowed = clip(obstacles.get(i), current, allowed);
            }
            resolved = new Position3f(resolved.x() + allowed.x(), resolved.y() + allowed.y(), resolved.z() + allowed.z());
            current = new Box(
                    current.minX + allowed.x(), current.minY + allowed.y(), current.minZ + allowed.z(),
                    current.maxX + allowed.x(), current.maxY + allowed.y(), current.maxZ + allowed.z()
            );
        }
        return resolved;
    }

    /**
     * On each axis, positive is how far the player's max passes the obstacle's min, and negative
     * is how far the obstacle's max passes the player's min. Both must be above zero on all three
     * axes, and a degenerate obstacle gives null. The axis with the smallest min(positive,
     * negative) wins, with earlier axes kept on ties. For a player at x 0..1 and an obstacle at
     * 0.8..2, this gives axis x, depth 0.2 and amount -0.2.
     */
    private static Overlap overlap(final Box obstacle, final Box player) {
        int axis = -1;
        float depth = Float.MAX_VALUE;
        float amount = 0F;
        for (int i = 0; i < 3; i++) {
            if (obstacle.max(i) <= obstacle.min(i)) return null;
            final float positive = contactDistance(player.max(i) - obstacle.min(i));
            final float negative = contactDistance(obstacle.max(i) - player.min(i));
            if (positive <= 0F || negative <= 0F) return null;
            final float candidate = Math.min(positive, negative);
            if (candidate < depth) {
                axis = i;
                depth = candidate;
                amount = negative <= positive ? negative : -positive;
            }
        }
        return new Overlap(axis, depth, amount);
    }

    private static float component(final Position3f position, final int axis) {
        return switch (axis) {
            case 0 -> position.x();
            case 1 -> position.y();
            default -> position.z();
        };
    }

    private static Position3f with(final Position3f position, final int axis, final float value) {
        return switch (axis) {
            case 0 -> new Position3f(value, position.y(), position.z());
            case 1 -> new Position3f(position.x(), value, position.z());
            default -> new Position3f(position.x(), position.y(), value);
        };
    }

    /**
     * Stops delta at the touching point when the box is separated from the obstacle on exactly one
     * axis. Overlap on all axes, separation on two or more axes, or a degenerate obstacle leaves
     * delta unchanged. With player maxX 1 and obstacle minX 1.5, a requested x of 0.3 passes
     * untouched, while 0.8 becomes 0.5.
     */
    public static Position3f clip(final Box obstacle, final Box player, final Position3f delta) {
        int axis = -1;
        float allowed = 0F;
        float direction = 0F;
        for (int i = 0; i < 3; i++) {
            if (obstacle.max(i) <= obstacle.min(i)) return delta;
            final float positive = contactDistance(player.max(i) - obstacle.min(i));
            final float negative = contactDistance(obstacle.max(i) - player.min(i));
            if (positive <= 0F || negative <= 0F) {
                if (axis != -1) return delta;
                axis = i;
                allowed = positive <= 0F ? positive : negative;
                direction = positive <= 0F ? -1F : 1F;
            }
        }
        if (axis == -1) return delta;
        final float requested = switch (axis) {
            case 0 -> delta.x();
            case 1 -> delta.y();
            default -> delta.z();
        };
        // allowed times direction is the gap in the direction of motion; a request that does not
        // cross the gap passes through unchanged.
        if (allowed - requested * direction <= 0F) return delta;
        final float correction = allowed * direction;
        return switch (axis) {
            case 0 -> new Position3f(correction, delta.y(), delta.z());
            case 1 -> new Position3f(delta.x(), correction, delta.z());
            default -> new Position3f(delta.x(), delta.y(), correction);
        };
    }

    /**
     * Differences within 1e-6 snap to zero, so boxes that touch count as not overlapping and as
     * having a zero gap.
     */
    private static float contactDistance(final float distance) {
        return Math.abs(distance) > CONTACT_EPSILON ? distance : 0F;
    }

    private record Overlap(int axis, float depth, float amount) {
    }

    public record Box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {

        private float min(final int axis) {
            return switch (axis) {
                case 0 -> this.minX;
                case 1 -> this.minY;
                default -> this.minZ;
            };
        }

        private float max(final int axis) {
            return switch (axis) {
                case 0 -> this.maxX;
                case 1 -> this.maxY;
                default -> this.maxZ;
            };
        }

    }

}

/*
 * Adapts world collision shapes to the float box math of the Bedrock library. recover flattens all
 * shapes into float boxes and asks the library to push the body out of them. collide clips
 * one-axis movement against each box of a shape through AxisCollision, and canFallAtLeast applies
 * collide along Y to every shape below a body to test for a clear drop.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.CollisionContact;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class BedrockCollisionContacts {
    private static final double CONTACT_EPSILON = 9.999999974752427e-07;
    /**
     * Passed to the library as the per-axis depenetration amount used by recover.
     */
    private static final Position3f LOCAL_DEPENETRATION = new Position3f(0.01F, 0.01F, 0.01F);

    private BedrockCollisionContacts() {}

    /**
     * Returns null when the library returns null; otherwise the resolved motion is widened back
     * from float.
     */
    public static Vec3 recover(final Vec3 requested, final AABB body, final List<VoxelShape> shapes) {
        final List<CollisionContact.Box> obstacles = new ArrayList<>();
        for (final VoxelShape shape : shapes) {
            shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> obstacles.add(new CollisionContact.Box(
                (float) minX,
                (float) minY,
                (float) minZ,
                (float) maxX,
                (float) maxY,
                (float) maxZ
            )));
        }
        final Position3f resolved = CollisionContact.recover(
            nativeBox(body),
            new Position3f((float) requested.x, (float) requested.y, (float) requested.z),
            obstacles,
            LOCAL_DEPENETRATION
        );
        return resolved == null ? null : new Vec3(resolved.x(), resolved.y(), resolved.z());
    }

    /// Clamps the movement along one axis against every box of the shape.
    public static double collide(final VoxelShape shape, final Direction.Axis axis, final AABB box, final double distance) {
        // Zero movement and empty shapes return the request unchanged, which canFallAtLeast relies
        // on to treat such shapes as no obstacle.
        if (distance == 0.0 || shape.isEmpty()) {
            return distance;
        }
        final AxisCollision collision = new AxisCollision(axis, box, distance);
        shape.forAllBoxes(collision);
        return collision.distance;
    }

    /// Whether the player, moved horizontally by x/z, could fall the full distance without hitting anything.
    public static boolean canFallAtLeast(final Player player, final double x, final double z, final double distance) {
        final AABB body = player.getBoundingBox().move(x, 0.0, z);
        // The probe spans from the body's bottom down by the distance plus a small extra margin,
        // covering the whole drop.
        final AABB probe = new AABB(body.minX, body.minY - distance - 1.0E-7, body.minZ, body.maxX, body.minY, body.maxZ);
        return canFallAtLeast(player.level().getCollisions(player, probe), body, distance);
    }

    static boolean canFallAtLeast(final Iterable<VoxelShape> shapes, final AABB body, final double distance) {
        final double requested = -distance;
        for (final VoxelShape shape : shapes) {
            // Any shape that shortens the downward move, even slightly, counts as a blocker, since
            // the comparison is exact; with no shapes the result is true.
            if (collide(shape, Direction.Axis.Y, body, requested) != requested) {
                return false;
            }
        }
        return true;
    }

    private static CollisionContact.Box nativeBox(final AABB box) {
        return new CollisionContact.Box(
            (float) box.minX,
            (float) box.minY,
            (float) box.minZ,
            (float) box.maxX,
            (float) box.maxY,
            (float) box.maxZ
        );
    }

    /**
     * Receives each box of a shape and shrinks the stored distance to the nearest contact; one
     * instance is used per collide call.
     */
    private static final class AxisCollision implements Shapes.DoubleLineConsumer {
        private final Direction.Axis axis;
        private final AABB box;
        private final CollisionContact.Box moving;
        /**
         * A probe of the maximum float in the movement direction asks the library whether the box
         * lies anywhere ahead on this axis.
         */
        private final Position3f probe;
        private double distance;

        private AxisCollision(final Direction.Axis axis, final AABB box, final double distance) {
            this.axis = axis;
            this.box = box;
            this.moving = nativeBox(box);
            this.distance = distance;
            final float direction = distance > 0.0 ? Float.MAX_VALUE : -Float.MAX_VALUE;
            this.probe = switch (axis) {
                case X -> new Position3f(direction, 0.0F, 0.0F);
                case Y -> new Position3f(0.0F, direction, 0.0F);
                case Z -> new Position3f(0.0F, 0.0F, direction);
            };
        }

        @Override
        public void consume(final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ) {
            // Once movement is fully blocked, later boxes cannot change it, so they are skipped.
            if (this.distance == 0.0) {
                return;
            }
            final Position3f clipped = CollisionContact.clip(
                new CollisionContact.Box((float) minX, (float) minY, (float) minZ, (float) maxX, (float) maxY, (float) maxZ),
                this.moving,
                this.probe
            );
            // An unchanged probe means the box is not in the path along this axis.
            if (clipped == this.probe) {
                return;
            }
            // The gap is measured from the leading face of the body to the facing side of the
            // obstacle, e.g. moving +X by 0.5 with body maxX 10.0 and box minX 10.3 gives 0.3, so
            // the distance becomes 0.3.
            final double gap = switch (this.axis) {
                case X -> this.distance > 0.0 ? minX - this.box.maxX : maxX - this.box.minX;
                case Y -> this.distance > 0.0 ? minY - this.box.maxY : maxY - this.box.minY;
                case Z -> this.distance > 0.0 ? minZ - this.box.maxZ : maxZ - this.box.minZ;
            };
            // Gaps within the contact tolerance count as touching; a negative gap on a positive
            // move (overlap) is clamped to zero by the max below rather than reversing direction.
            final double contact = Math.abs(gap) <= CONTACT_EPSILON ? 0.0 : gap;
            this.distance = this.distance > 0.0
                ? Math.min(this.distance, Math.max(0.0, contact))
                : Math.max(this.distance, Math.min(0.0, contact));
        }
    }
}

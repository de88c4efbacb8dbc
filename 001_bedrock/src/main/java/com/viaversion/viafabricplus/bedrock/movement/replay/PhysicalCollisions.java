/*
 * Routes entity collision lookups through a per-thread replay collision cache while a replayed
 * move runs. collide is the entry point. When PhysicalReplayContext has a cache for the actor,
 * collide caps the requested motion and installs a Move in CURRENT. It then gathers shapes through
 * the cache with fetch as the region loader, applies sneak edge support if a token is pending, and
 * runs the original routine, putting back the previous Move afterwards. While a Move is installed,
 * axisOrder, processesZeroRequests, recover, active and collect answer from it.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import com.google.common.collect.ImmutableList;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.movement.BedrockAirMovement;
import com.viaversion.viafabricplus.bedrock.movement.BedrockCollisionContacts;
import com.viaversion.viafabricplus.bedrock.movement.BedrockSneakSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.CollisionContact;
import net.draberia.viabedrock.api.model.MovementCollisionQuery;
import net.draberia.viabedrock.api.model.MovementCollisionWorld;
import net.draberia.viabedrock.protocol.model.Position3f;

// Collision providers have no actor parameter. Replay installs a per-thread collision cache only
// while the actor is being moved, so callbacks resolve against that cache.
public final class PhysicalCollisions {
    /**
     * Holds the Move of the innermost collide on this thread. It is saved and put back, so a
     * nested call unwinds to the outer move.
     */
    private static final ThreadLocal<Move> CURRENT = new ThreadLocal<>();
    /**
     * One-shot token set by sneakSupport. It is cleared by sneakSupport and by any collide that
     * has a cache, so it only reaches the next such collide on this thread.
     */
    private static final ThreadLocal<Entity> SNEAK_SUPPORT = new ThreadLocal<>();
    /**
     * Y, then X, then Z. axisOrder returns this in place of the caller's order.
     */
    private static final ImmutableList<Direction.Axis> NATIVE_AXIS_ORDER = ImmutableList.of(Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z);

    private PhysicalCollisions() {
    }

    // The requested motion is capped before the original collision routine runs.
    public static Vec3 collide(final Entity actor, final Vec3 requested, final Function<Vec3, Vec3> original) {
        final PhysicalCollisionCache cache = PhysicalReplayContext.collisions(actor);
        // Without a cache no Move is installed and a pending sneak token is left untouched.
        if (cache == null) return original.apply(requested);
        Position3f motion = position(requested);
        Position3f capped = MovementCollisionQuery.cap(motion);
        // The original Vec3 is kept, with its double precision, only when cap returned the very
        // same instance. Otherwise the float capped values are used.
        Vec3 effective = capped == motion ? requested : new Vec3(capped.x(), capped.y(), capped.z());
        final Move previous = CURRENT.get();
        // The query box spans the actor bounds, the capped motion and the step height. nativeOrder
        // is set for a local player under Bedrock air movement or native swimming, but nativeAxes
        // only under air movement. So a swimming player processes zero requests yet keeps the
        // caller's axis order.
        CURRENT.set(new Move(actor, cache, MovementCollisionQuery.bounds(box(actor.getBoundingBox()), capped, actor.maxUpStep()), actor instanceof final LocalPlayer local && (BedrockAirMovement.applies(local) || swimmingNatively(local)), actor instanceof final LocalPlayer player && BedrockAirMovement.applies(player)));
        try {
            // This must follow CURRENT.set, because collect reads the Move just installed.
            final List<VoxelShape> colliders = collect(actor.level());
            // The token is read and cleared before the original routine runs, so a nested collide
            // never sees it.
            final boolean sneak = SNEAK_SUPPORT.get() == actor;
            SNEAK_SUPPORT.remove();
            return original.apply(sneak ? supported(actor, effective, capped, colliders) : effective);
        } finally {
            // Putting back the previous Move keeps an enclosing replay intact. Removing the value
            // when there was none leaves nothing stale on the thread.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    // Consumes any pending token first; returns whether replay collisions apply to this actor.
    public static boolean sneakSupport(final Entity actor, final boolean admitted) {
        // Any earlier token is dropped first. The result is true whenever a cache exists, even if
        // the actor was not admitted and no token was set.
        SNEAK_SUPPORT.remove();
        if (PhysicalReplayContext.collisions(actor) == null) return false;
        if (admitted) SNEAK_SUPPORT.set(actor);
        return true;
    }

    // Uses the Bedrock axis order only while a replayed move has selected it.
    public static ImmutableList<Direction.Axis> axisOrder(
            ImmutableList<Direction.Axis> order
    ) {
        final Move move = CURRENT.get();
        return move != null && move.nativeAxes ? NATIVE_AXIS_ORDER : order;
    }

    /**
     * True only inside a replayed move that selected native order.
     */
    public static boolean processesZeroRequests() {
        final Move move = CURRENT.get();
        return move != null && move.nativeOrder;
    }

    // Returns null when the vanilla behaviour should be kept.
    public static Vec3 recover(
            Vec3 requested, AABB body, List<VoxelShape> shapes
    ) {
        return processesZeroRequests()
                ? BedrockCollisionContacts.recover(requested, body, shapes)
                : null;
    }

    /**
     * Flattens the gathered shapes into float boxes and lets BedrockSneakSupport adjust the
     * horizontal request. Each axis it clears is also zeroed in the actor's stored motion. An axis
     * keeps the double effective value when the adjusted float equals the request, and y is never
     * changed. Example: request x 0.3 adjusted to 0.12 gives x 0.12, while an unchanged z keeps
     * effective.z.
     */
    private static Vec3 supported(final Entity actor, final Vec3 effective, final Position3f request, final List<VoxelShape> shapes) {
        final List<CollisionContact.Box> colliders = new ArrayList<>();
        // collect returns null when no Move matches the level, which leaves the collider list
        // empty here.
        if (shapes != null)
            for (final VoxelShape shape : shapes)
                shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> colliders.add(new CollisionContact.Box((float) x0, (float) y0, (float) z0, (float) x1, (float) y1, (float) z1)));
        final BedrockSneakSupport.Result result = BedrockSneakSupport.adjust(box(actor.getBoundingBox()), actor.maxUpStep(), request.x(), request.z(), colliders);
        if (result.clearMotionX() || result.clearMotionZ()) {
            Vec3 motion = actor.getDeltaMovement();
            actor.setDeltaMovement(result.clearMotionX() ? 0.0D : motion.x, motion.y, result.clearMotionZ() ? 0.0D : motion.z);
        }
        return new Vec3(result.x() == request.x() ? effective.x : result.x(), effective.y, result.z() == request.z() ? effective.z : result.z());
    }

    /**
     * Only the actor of the innermost move on this thread counts as active.
     */
    public static boolean active(final Entity actor) {
        final Move move = CURRENT.get();
        return move != null && move.actor == actor;
    }

    /**
     * Returns null when no Move is installed or the level differs, so callers must handle null.
     */
    public static List<VoxelShape> collect(final Level level) {
        final Move move = CURRENT.get();
        return move == null || move.actor.level() != level ? null : move.cache.gather(move.query, region -> fetch(move.actor, region));
    }

    /**
     * Builds the colliders for one region. These are non-spectator entities the actor can collide
     * with, found in bounds grown by 1.0E-7, fixed boxes for unloaded parts, a box below the
     * minimum world Y, block shapes in loaded chunks, and the border shape when the actor is near
     * it.
     */
    private static List<PhysicalCollisionCache.Shape> fetch(final Entity actor, final CollisionContact.Box region) {
        final Level level = actor.level();
        final AABB bounds = box(region);
        final List<PhysicalCollisionCache.Shape> boxes = new ArrayList<>();
        for (final Entity collider : level.getEntities(actor, bounds.inflate(1.0E-7D), EntitySelector.NO_SPECTATORS.and(actor::canCollideWith)))
            boxes.add(PhysicalCollisionCache.Shape.actor(collider));
        MovementCollisionWorld.unloaded(
                region,
                (x, z) -> loaded(level, x, z),
                shape -> boxes.add(PhysicalCollisionCache.Shape.fixed(box(shape)))
        );
        final CollisionContact.Box below = MovementCollisionWorld.belowWorld(
                region, level.getMinY()
        );
        if (below != null) boxes.add(PhysicalCollisionCache.Shape.fixed(box(below)));
        final CollisionContext context = CollisionContext.of(actor);
        final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        MovementCollisionWorld.blocks(
                region,
                level.getMinY(),
                level.getMaxY(),
                (x, z) -> loaded(level, x >> 4, z >> 4),
                (x, y, z) -> {
                    position.set(x, y, z);
                    final BlockState block = level.getBlockState(position);
                    // getCollisionShape is local to the block, so it is moved by the block
                    // coordinates before being copied into world-space boxes.
                    copy(block.getCollisionShape(level, position, context).move(x, y, z), boxes);
                }
        );
        final WorldBorder border = level.getWorldBorder();
        if (border.isInsideCloseToBorder(actor, bounds)) copy(border.getCollisionShape(), boxes);
        return boxes;
    }

    /**
     * Passing false means the chunk is only queried and never loaded. A null result means the
     * chunk is not present at FULL status.
     */
    private static boolean loaded(
            final Level level, final int x, final int z
    ) {
        return level.getChunkSource()
                .getChunk(x, z, ChunkStatus.FULL, false) != null;
    }

    private static void copy(final VoxelShape shape, final List<PhysicalCollisionCache.Shape> target) {
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> target.add(PhysicalCollisionCache.Shape.fixed(new AABB(x0, y0, z0, x1, y1, z1))));
    }

    static Position3f position(final Vec3 position) {
        return new Position3f((float) position.x, (float) position.y, (float) position.z);
    }

    private static AABB box(final CollisionContact.Box box) {
        return new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
    }

    private static CollisionContact.Box box(final AABB box) {
        return new CollisionContact.Box((float) box.minX, (float) box.minY, (float) box.minZ, (float) box.maxX, (float) box.maxY, (float) box.maxZ);
    }

    // Swimming on a Bedrock connection as the camera entity, outside lava, flight, vehicles and gliding.
    private static boolean swimmingNatively(final LocalPlayer player) {
        return BedrockInputPermissions.isBedrockConnection() && player.isInWater() && !player.isInLava() && !player.getAbilities().flying && !player.isPassenger() && !player.isFallFlying() && PhysicalReplayContext.camera(Minecraft.getInstance().getCameraEntity()) == player;
    }

    /**
     * query is the swept box handed to the cache. nativeOrder drives processesZeroRequests and
     * recover, and nativeAxes drives axisOrder.
     */
    private record Move(Entity actor, PhysicalCollisionCache cache, CollisionContact.Box query, boolean nativeOrder, boolean nativeAxes) {
    }
}

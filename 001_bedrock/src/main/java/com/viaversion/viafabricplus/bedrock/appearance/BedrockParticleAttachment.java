/*
 * A snapshot of where a particle effect bound to an actor should emit this frame. The public
 * constructor takes the position, yaw, an optional locator world matrix, the box and the queries.
 * withOffset derives a copy shifted in actor space, and registry builds one for an actor no longer
 * in the world by interpolating its last tick. origin combines these into the emitter position,
 * while box and queries pass the actor's data on to callers.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Map;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Where an attached particle effect is this frame: the actor's position and yaw, the locator's
 * world matrix when the effect sits on a locator, the actor's box, its queries, and an offset in
 * actor space.
 */
public final class BedrockParticleAttachment {
    private final Vec3 position;
    private final float yaw;
    private final Matrix4f world;
    private final AABB box;
    private final Map<String, Object> queries;
    private final Vec3 offset;

    public BedrockParticleAttachment(final Vec3 position, final float yaw, final Matrix4f world, final AABB box, final Map<String, Object> queries) {
        this(position, yaw, world, box, queries, Vec3.ZERO);
    }

    private BedrockParticleAttachment(final Vec3 position, final float yaw, final Matrix4f world, final AABB box, final Map<String, Object> queries, final Vec3 offset) {
        this.position = position;
        this.yaw = yaw;
        this.world = world;
        this.box = box;
        // Queries are copied into an immutable map, with null becoming empty, so later changes to
        // the caller's map do not reach the attachment.
        this.queries = queries == null ? Map.of() : Map.copyOf(queries);
        this.offset = offset;
    }

    public BedrockParticleAttachment withOffset(final Vec3 offset) {
        return new BedrockParticleAttachment(this.position, this.yaw, this.world, this.box, this.queries, offset);
    }

    /**
     * Follows an actor that left the world along its last movement: the position and yaw between
     * the previous and the last tick.
     */
    public static BedrockParticleAttachment registry(final Vec3 previous, final Vec3 position, final float previousYaw, final float yaw, final float partialTick, final Matrix4f world) {
        // The yaw change is wrapped into [-180, 180) so the turn takes the short way. From 170 to
        // -170 the turn is 20, not -340, and at half a tick the yaw is 180.
        final float turn = ((yaw - previousYaw) % 360.0F + 540.0F) % 360.0F - 180.0F;
        // The result has no box and empty queries.
        return new BedrockParticleAttachment(previous.lerp(position, partialTick), previousYaw + turn * partialTick, world, null, Map.of());
    }

    /**
     * The emitter position: the locator's translation when there is one, else the actor position;
     * then the offset turned by the actor's yaw.
     */
    Vec3 origin() {
        // m30, m31 and m32 hold the translation of the matrix, so an attached locator supplies its
        // world-space position.
        final Vec3 base = this.world == null ? this.position : new Vec3(this.world.m30(), this.world.m31(), this.world.m32());
        // A zero offset returns the base without any rotation.
        if (this.offset.equals(Vec3.ZERO)) return base;
        // The offset is turned about Y by minus the yaw, in radians. With yaw 90, an offset of (0,
        // 0, 1) becomes about (-1, 0, 0).
        final Vector3f turned = new Vector3f((float) this.offset.x, (float) this.offset.y, (float) this.offset.z).rotateY((float) Math.toRadians(-this.yaw));
        return base.add(turned.x, turned.y, turned.z);
    }

    AABB box() {
        return this.box;
    }

    Map<String, Object> queries() {
        return this.queries;
    }
}

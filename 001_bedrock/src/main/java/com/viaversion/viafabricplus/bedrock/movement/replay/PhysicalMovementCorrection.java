/*
 * Writes a server correction onto an entity. Position and motion are always set, the ground flag
 * only when it is not a teleport, and pitch, yaw and boat angular velocity only for vehicle
 * corrections. The bounding box is rebuilt last from the correction's own position instead of the
 * converted Java position, so it replaces the box that setPos produced.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.protocol.model.Position3f;

// Applies an authoritative Bedrock correction to an actor.
public final class PhysicalMovementCorrection {
    private PhysicalMovementCorrection() {
    }

    public static void apply(final Entity actor, final PlayerCorrection correction) {
        final Position3f position = correction.javaPosition();
        actor.setPos(position.x(), position.y(), position.z());
        actor.setDeltaMovement(new Vec3(correction.motion().x(), correction.motion().y(), correction.motion().z()));
        if (!correction.teleport()) actor.setOnGround(correction.onGround());
        if (correction.vehicle()) {
            actor.setXRot(correction.rotation().x());
            actor.setYRot(correction.javaYaw());
            if (correction.angularVelocity() != null && actor instanceof AbstractBoat)
                ((PhysicalStateAccess.Boat) actor).correctAngularVelocity(correction.angularVelocity());
        }
        final float halfWidth = actor.getBbWidth() * 0.5F;
        // The box bottom is the correction's y minus its origin offset, and the top adds the
        // entity height. Example: y 65.62 with offset 1.62 and height 1.8 gives a box from 64.0 to
        // 65.8, 0.3 either side for width 0.6.
        final float minY = correction.position().y() - correction.originOffset();
        actor.setBoundingBox(new AABB(correction.position().x() - halfWidth, minY, correction.position().z() - halfWidth, correction.position().x() + halfWidth, minY + actor.getBbHeight(), correction.position().z() + halfWidth));
    }
}

/*
 * Mixed into every Entity, this lets the replay read and restore an actor's base physics through
 * PhysicalStateAccess.Base. captureBasePhysics files each live value under an enum key in the
 * given builder, paired with a lambda or setter that writes it back. It then calls
 * captureRelationships, which stores the riding links with snapshot instead of capture. The
 * vanilla stopRiding is wrapped so that every dismount passes through BedrockPhysicalReplay, with
 * the vanilla body handed over as a callback. The order of capture calls matters, because some
 * setters rebuild values that a later key then overwrites.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import java.util.List;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * The physics every actor has, and its riding links, so a physical state can be captured and
 * written back. Dismounting goes through the replay, which records it for tracked actors.
 */
@Mixin(Entity.class)
public abstract class MixinEntityPhysicsState implements PhysicalStateAccess.Base {

    /**
     * The vanilla body runs only inside the callback given to dismount, so BedrockPhysicalReplay
     * decides whether and when it runs. The vehicle restore in captureRelationships also calls
     * stopRiding, so a rollback goes through this wrapper as well.
     */
    @WrapMethod(method = "stopRiding")
    private void retainPhysicalDismount(final Operation<Void> original) {
        BedrockPhysicalReplay.dismount((Entity) (Object) this, () -> original.call());
    }

    @Override
    public void captureBasePhysics(final PhysicalState.Builder state) {
        final Entity entity = (Entity) (Object) this;
        // The pose comes first and the box after the position, because a pose change and setting
        // the position both rebuild the box.
        state.capture(Field.POSE, entity.getPose(), entity::setPose);
        state.capture(Field.POSITION, entity.position(), entity::setPos);
        state.capture(Field.BOX, entity.getBoundingBox(), entity::setBoundingBox);
        // There is no setter for the previous-tick position, so the three coordinate fields are
        // written one by one from the captured vector.
        state.capture(Field.OLD_POSITION, entity.oldPosition(), value -> {
            entity.xo = value.x;
            entity.yo = value.y;
            entity.zo = value.z;
        });
        state.capture(Field.MOTION, entity.getDeltaMovement(), entity::setDeltaMovement);
        state.capture(Field.Y_ROT, entity.getYRot(), entity::setYRot);
        state.capture(Field.X_ROT, entity.getXRot(), entity::setXRot);
        // The previous-tick angles are kept beside the current ones, so a restore brings back both
        // members of each pair.
        state.capture(Field.Y_ROT_O, entity.yRotO, value -> entity.yRotO = value);
        state.capture(Field.X_ROT_O, entity.xRotO, value -> entity.xRotO = value);
        state.capture(Field.ON_GROUND, entity.onGround(), entity::setOnGround);
        state.capture(Field.HORIZONTAL_COLLISION, entity.horizontalCollision, value -> entity.horizontalCollision = value);
        state.capture(Field.MINOR_HORIZONTAL_COLLISION, entity.minorHorizontalCollision, value -> entity.minorHorizontalCollision = value);
        state.capture(Field.VERTICAL_COLLISION, entity.verticalCollision, value -> entity.verticalCollision = value);
        state.capture(Field.VERTICAL_COLLISION_BELOW, entity.verticalCollisionBelow, value -> entity.verticalCollisionBelow = value);
        state.capture(Field.FALL_DISTANCE, entity.fallDistance, value -> entity.fallDistance = value);
        state.capture(Field.NO_PHYSICS, entity.noPhysics, value -> entity.noPhysics = value);
        // These three flags are read and written through the entity's accessors rather than its
        // fields.
        state.capture(Field.SHIFT_KEY_DOWN, entity.isShiftKeyDown(), entity::setShiftKeyDown);
        state.capture(Field.SPRINTING, entity.isSprinting(), entity::setSprinting);
        state.capture(Field.SWIMMING, entity.isSwimming(), entity::setSwimming);
        // The riding links are filed after every physics key, through the same builder.
        this.captureRelationships(state);
    }

    /**
     * The links are set by the server and reach replay as recorded riding steps, so they are
     * snapshots: restored on rollback only. A link is rebuilt only when it differs, and
     * passengers are mounted again in their captured order, which keeps the controlling one first.
     */
    @Override
    public void captureRelationships(final PhysicalState.Builder state) {
        final Entity entity = (Entity) (Object) this;
        // The vehicles are compared by identity, and restoring is a no-op when they already match.
        // Otherwise the entity dismounts. It then remounts with the flags passed here, unless the
        // captured vehicle is null, in which case it stays dismounted.
        state.snapshot(Field.VEHICLE, entity.getVehicle(), vehicle -> {
            if (entity.getVehicle() == vehicle) return;
            entity.stopRiding();
            if (vehicle != null) entity.startRiding(vehicle, true, false);
        });
        // List equality compares the elements in order. A list holding the same passengers in
        // another order therefore counts as different, and it triggers a full eject and remount.
        state.snapshot(Field.PASSENGERS, entity.getPassengers(), (final List<Entity> passengers) -> {
            if (entity.getPassengers().equals(passengers)) return;
            entity.ejectPassengers();
            // Each passenger mounts in list order, so the first captured passenger is the first
            // one mounted again.
            passengers.forEach(passenger -> passenger.startRiding(entity, true, false));
        });
    }

    /**
     * Keys for the captured values, one per capture call.
     */
    private enum Field {
        POSE,
        POSITION,
        BOX,
        OLD_POSITION,
        MOTION,
        Y_ROT,
        X_ROT,
        Y_ROT_O,
        X_ROT_O,
        ON_GROUND,
        HORIZONTAL_COLLISION,
        MINOR_HORIZONTAL_COLLISION,
        VERTICAL_COLLISION,
        VERTICAL_COLLISION_BELOW,
        FALL_DISTANCE,
        NO_PHYSICS,
        SHIFT_KEY_DOWN,
        SPRINTING,
        SWIMMING,
        /**
         * VEHICLE and PASSENGERS are the two keys used with snapshot rather than capture.
         */
        VEHICLE,
        PASSENGERS
    }
}

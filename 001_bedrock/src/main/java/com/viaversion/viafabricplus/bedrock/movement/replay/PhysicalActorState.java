/*
 * Captures one entity's state into an immutable record, then either replays it or tests whether a
 * server command still targets that same live actor. capture runs each capture hook that applies
 * to the entity's type against one shared PhysicalState builder, and also keeps the position,
 * motion, rotation and control data that correction checks use. relationships records only
 * relationship data and marks the record non-physical. Both accepts overloads and valid compare
 * the record with the live entity and its native lifetime, and restore republishes metadata before
 * rebuilding the physical state.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerModes;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.ActorMotionCommand;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerModeMessage;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;

// Effective state of one actor generation. Identity includes the runtime UUID and native lifetime
// so a reused entity ID does not match a stale capture.
public record PhysicalActorState(Entity actor, ClientLevel level, int id, UUID uuid, UUID nativeLifetime, NativeActorMessage.Snapshot metadata, boolean physical, CorrectionValues correction, PlayerModeMessage.State mode, PhysicalState state) {
    /**
     * The casts assume the entity implements the PhysicalStateAccess interfaces. Each instanceof
     * test adds one layer to the same builder, so a LocalPlayer runs the Base, Living, Player and
     * Local hooks in that order, and a boat runs Base and Boat.
     */
    public static PhysicalActorState capture(final Entity actor) {
        final PhysicalState.Builder builder = PhysicalState.builder(actor);
        // These effect values are looked up by the numeric entity id, not the UUID, and go into
        // the builder before the base physics.
        BedrockMovementEffects.capturePhysicalValues(actor.getId(), builder);
        ((PhysicalStateAccess.Base) actor).captureBasePhysics(builder);
        if (actor instanceof LivingEntity) ((PhysicalStateAccess.Living) actor).captureLivingPhysics(builder);
        if (actor instanceof AgeableMob) ((PhysicalStateAccess.Age) actor).captureAgePhysics(builder);
        if (actor instanceof Player) ((PhysicalStateAccess.Player) actor).capturePlayerPhysics(builder);
        if (actor instanceof LocalPlayer) ((PhysicalStateAccess.Local) actor).captureLocalPhysics(builder);
        if (actor instanceof AbstractBoat) ((PhysicalStateAccess.Boat) actor).captureBoatPhysics(builder);
        if (actor instanceof AbstractHorse) ((PhysicalStateAccess.Horse) actor).captureHorsePhysics(builder);
        // Mode is captured only for a LocalPlayer and is null otherwise, so acceptsMode in
        // PhysicalGraphState can only succeed for the local player's own capture.
        return new PhysicalActorState(actor, (ClientLevel) actor.level(), actor.getId(), actor.getUUID(), BedrockActorState.lifetime(actor.getUUID()), BedrockActorState.state(actor.getUUID()), true, CorrectionValues.capture(actor), actor instanceof final LocalPlayer player ? BedrockPlayerModes.current(player) : null, builder.build());
    }

    // Relationship-only capture: no physics snapshot is taken for such members.
    public static PhysicalActorState relationships(final Entity actor) {
        final PhysicalState.Builder builder = PhysicalState.builder(actor);
        ((PhysicalStateAccess.Base) actor).captureRelationships(builder);
        // With physical false and correction and mode null, both accepts overloads fail at their
        // first test, and restore rebuilds only what the relationship capture put in the builder.
        return new PhysicalActorState(actor, (ClientLevel) actor.level(), actor.getId(), actor.getUUID(), BedrockActorState.lifetime(actor.getUUID()), BedrockActorState.state(actor.getUUID()), false, null, null, builder.build());
    }

    /**
     * Identity must match the id, UUID and lifetime. A vehicle correction also needs the captured
     * actor to have been locally authoritative and controlled by this player's UUID. Any other
     * correction needs the actor to be the player itself and not riding. Example: a player sitting
     * in a boat rejects a non-vehicle correction because passenger is true.
     */
    public boolean accepts(final PlayerCorrection command, final LocalPlayer player) {
        return physical && valid(player) && this.id == command.entityId() && this.uuid.equals(command.uuid()) && Objects.equals(this.nativeLifetime, command.lifetime()) && this.correction != null && (command.vehicle() ? this.correction.authoritative() && player.getUUID().equals(this.correction.controller()) : this.actor == player && !this.correction.passenger());
    }

    /**
     * This matches the PlayerCorrection check except that the non-vehicle branch does not reject a
     * riding player, so motion commands for the player still apply while mounted.
     */
    public boolean accepts(final ActorMotionCommand command, final LocalPlayer player) {
        return physical && valid(player) && this.id == command.entityId() && this.uuid.equals(command.uuid()) && Objects.equals(this.nativeLifetime, command.lifetime()) && this.correction != null && (command.vehicle() ? this.correction.authoritative() && player.getUUID().equals(this.correction.controller()) : this.actor == player);
    }

    /**
     * Values are narrowed to floats at capture time. angular is set only for boats and is null
     * otherwise, and controller is null when nothing controls the actor.
     */
    public record CorrectionValues(Position3f position, Position3f motion, boolean onGround, Position2f rotation, Float angular, boolean passenger, boolean authoritative, UUID controller) {
        private static CorrectionValues capture(final Entity actor) {
            final Vec3 velocity = actor.getDeltaMovement();
            return new CorrectionValues(new Position3f((float) actor.getX(), (float) actor.getY(), (float) actor.getZ()), new Position3f((float) velocity.x, (float) velocity.y, (float) velocity.z), actor.onGround(), new Position2f(actor.getXRot(), actor.getYRot()), actor instanceof AbstractBoat ? ((PhysicalStateAccess.Boat) actor).angularVelocity() : null, actor.isPassenger(), actor.isLocalInstanceAuthoritative(), actor.getControllingPassenger() == null ? null : actor.getControllingPassenger().getUUID());
        }

        /**
         * The command performs the comparison; this record only supplies the captured values,
         * including a null angular for non-boats.
         */
        public boolean differs(final PlayerCorrection command) {
            return command.differs(this.position, this.motion, this.onGround, this.rotation, this.angular);
        }
    }


    public void restore() {
        // Publish the actor metadata to the replay context before restoring the physical state.
        PhysicalReplayContext.actor(this.uuid, this.metadata); state.restore();
    }

    /**
     * The actor must still be live, in the captured level and with the same id and UUID. It must
     * also be the player, or be the object the level still resolves for that id, and its current
     * live lifetime must equal the captured one. Example: if id 42 now belongs to a new entity,
     * getEntity(42) returns another object and the check fails.
     */
    public boolean valid(final LocalPlayer player) {
        return !this.actor.isRemoved() && this.actor.level() == this.level && this.actor.getId() == this.id && this.actor.getUUID().equals(this.uuid) && (this.actor == player || this.level.getEntity(this.id) == this.actor) && Objects.equals(BedrockActorState.liveLifetime(this.uuid), this.nativeLifetime);
    }
}

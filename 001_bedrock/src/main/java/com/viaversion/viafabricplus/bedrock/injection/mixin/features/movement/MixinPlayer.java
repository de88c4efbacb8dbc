/*
 * Changes vanilla Player movement for the local player while
 * BedrockInputPermissions.isBedrockConnection() is true, covering food checks, item-use
 * completion, pose choice and fit, edge handling, the water and swimming branches of travel,
 * flight finishing, no-clip and portal delay. Flight data comes in through prepareFlightInput and
 * captureFlightMotion and is cleared at the head of travel. The second setDeltaMovement call in
 * travel consumes that data and always resets the prepared flag. replayPlayerTick and
 * replayPlayerAiStep run a shortened tick and aiStep, and capturePlayerPhysics hands each
 * replay-relevant field to a PhysicalState.Builder together with a setter.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockFlightMotion;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockPlayerPosture;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerModes;
import com.viaversion.viafabricplus.bedrock.movement.BedrockAirMovement;
import com.viaversion.viafabricplus.bedrock.movement.BedrockCollisionContacts;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFlightPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFluidPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockPlayerPosture;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalCollisions;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.FlightMovement;
import net.draberia.viabedrock.protocol.model.Position3f;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class MixinPlayer extends Avatar implements IBedrockFlightMotion, PhysicalStateAccess.Player {
    /**
     * Null from the head of each travel until captureFlightMotion sets it; while null,
     * finishNativeFlightMovement falls back to the vanilla motion.
     */
    @Unique private Vec3 viaFabricPlusBedrock$flightMotion;
    @Unique private float viaFabricPlusBedrock$flightFriction;
    @Unique private float viaFabricPlusBedrock$flightInputX;
    @Unique private float viaFabricPlusBedrock$flightInputZ;
    /**
     * Set only by prepareFlightInput and cleared after every pass through the second
     * setDeltaMovement in travel, so one prepared input feeds at most one flight finish.
     */
    @Unique private boolean viaFabricPlusBedrock$flightInputPrepared;

    /**
     * The vanilla food check still runs, and its result is the fallback; only the local player on
     * such a connection lets PhysicalReplayContext.foodEligibility decide, given both the FoodData
     * and that live result.
     */
    @WrapOperation(
        method = "hasEnoughFoodToDoExhaustiveManoeuvres",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/food/FoodData;hasEnoughFood()Z"
        )
    )
    private boolean retainHistoricalFoodEligibility(final FoodData food, final Operation<Boolean> original) {
        final boolean live = original.call(food);
        return (Object) this instanceof LocalPlayer && BedrockInputPermissions.isBedrockConnection()
            ? PhysicalReplayContext.foodEligibility(food, live)
            : live;
    }

    /**
     * Returning false skips the completeUsingItem call that an entity event would trigger; every
     * other player, and any player off such a connection, still completes the use here.
     */
    @WrapWithCondition(
        method = "handleEntityEvent",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;completeUsingItem()V"
        )
    )
    private boolean retainLocalUseAcrossServerAcknowledgment(final Player player) {
        return !(player instanceof LocalPlayer) || !BedrockInputPermissions.isBedrockConnection();
    }

    /**
     * Stores both input axes for the next flight finish; calling this again before that finish
     * simply overwrites them.
     */
    @Override
    public void viaFabricPlusBedrock$prepareFlightInput(final float inputX, final float inputZ) {
        viaFabricPlusBedrock$flightInputX = inputX;
        viaFabricPlusBedrock$flightInputZ = inputZ;
        viaFabricPlusBedrock$flightInputPrepared = true;
    }

    /**
     * Sets no flag of its own, so a flight finish needs both this call and prepareFlightInput
     * during the same travel.
     */
    @Override
    public void viaFabricPlusBedrock$captureFlightMotion(final Vec3 motion, final float friction) {
        viaFabricPlusBedrock$flightMotion = motion;
        viaFabricPlusBedrock$flightFriction = friction;
    }

    /**
     * Clearing at the head means motion captured in an earlier travel can never reach a later
     * finish.
     */
    @Inject(method = "travel", at = @At("HEAD"))
    private void beginNativeFlightTravel(final Vec3 input, final CallbackInfo ci) {
        viaFabricPlusBedrock$flightMotion = null;
    }

    /**
     * Present only because Avatar has no no-argument constructor.
     */
    protected MixinPlayer(final EntityType<? extends LivingEntity> type, final Level level) {
        super(type, level);
    }

    /**
     * Only STANDING and CROUCHING can be replaced. For example, a desired CROUCHING with a
     * crawling posture yields SWIMMING, while a desired SLEEPING is returned unchanged.
     */
    @ModifyReturnValue(method = "getDesiredPose", at = @At("RETURN"))
    private Pose retainNativeCrawlingPose(final Pose desiredPose) {
        if ((Object) this instanceof LocalPlayer && BedrockInputPermissions.isBedrockConnection()
            && (desiredPose == Pose.STANDING || desiredPose == Pose.CROUCHING)) {
            return ((IBedrockPlayerPosture) this).viaFabricPlusBedrock$posture().crawling() ? Pose.SWIMMING : desiredPose;
        }
        return desiredPose;
    }

    /**
     * With require and allow set to 1, the injection must match exactly one return.
     * BedrockFlightPhysics.retainSwimming gets Player's result and the superclass value to decide.
     */
    @ModifyReturnValue(
        method = "isSwimming",
        at = @At("RETURN"),
        require = 1,
        allow = 1
    )
    private boolean retainSwimmingWhileFlying(final boolean swimming) {
        return BedrockFlightPhysics.retainSwimming((Player) (Object) this, swimming, super.isSwimming());
    }

    @Shadow
    protected abstract boolean isStayingOnGroundSurface();

    /**
     * The value of admitted reflects this move's state: not rising (written as a negation, so a
     * NaN y also counts), moved by SELF or PLAYER, staying on the ground surface, and on ground.
     * When sneakSupport returns true, the delta comes back unchanged and vanilla edge back-off is
     * skipped; otherwise vanilla runs. For example, delta.y = 0.1 makes admitted false.
     */
    @Inject(method = "maybeBackOffFromEdge", at = @At("HEAD"), cancellable = true)
    private void useNativeSneakSupport(final Vec3 delta, final MoverType type, final CallbackInfoReturnable<Vec3> cir) {
        if ((Object) this instanceof LocalPlayer player && BedrockAirMovement.applies(player)) {
            final boolean admitted = !(delta.y > 0.0D)
                && (type == MoverType.SELF || type == MoverType.PLAYER)
                && this.isStayingOnGroundSurface()
                && this.onGround();
            if (PhysicalCollisions.sneakSupport(player, admitted)) {
                cir.setReturnValue(delta);
            }
        }
    }

    /**
     * For the local player on such a connection, the vanilla body never runs and
     * BedrockCollisionContacts answers alone.
     */
    @Inject(method = "canFallAtLeast", at = @At("HEAD"), cancellable = true)
    private void useNativeEdgeContacts(final double x, final double z, final double distance, final CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this instanceof LocalPlayer && BedrockInputPermissions.isBedrockConnection()) {
            cir.setReturnValue(BedrockCollisionContacts.canFallAtLeast((Player) (Object) this, x, z, distance));
        }
    }

    @Shadow
    protected abstract boolean canPlayerFitWithinBlocksAndEntitiesWhen(final Pose pose);

    /**
     * Only STANDING, CROUCHING and SWIMMING are checked by BedrockPlayerPosture.fits; any other
     * pose, and any other player, uses the shadowed vanilla fit test.
     */
    @Redirect(
        method = "updatePlayerPose",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;canPlayerFitWithinBlocksAndEntitiesWhen(Lnet/minecraft/world/entity/Pose;)Z"
        )
    )
    private boolean useNativePostureSpace(final Player player, final Pose pose) {
        return player instanceof LocalPlayer && BedrockInputPermissions.isBedrockConnection()
            && (pose == Pose.STANDING || pose == Pose.CROUCHING || pose == Pose.SWIMMING)
            ? BedrockPlayerPosture.fits(player, pose)
            : canPlayerFitWithinBlocksAndEntitiesWhen(pose);
    }

    /**
     * With no ordinal, every BlockPos.containing call in travel is shifted. For example, y = 64.5
     * becomes 63.6, which floors to block y 63.
     */
    @Redirect(
            method = "travel",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/core/BlockPos;containing(DDD)Lnet/minecraft/core/BlockPos;"
            )
    )
    private BlockPos modifyWaterAbovePosition(final double x, final double y, final double z) {
        if (BedrockInputPermissions.isBedrockConnection()) {
            // On Bedrock connections the checked block is moved 0.9 blocks lower
            return BlockPos.containing(x, y - 0.9, z);
        }
        return BlockPos.containing(x, y, z);
    }
    
    /**
     * Only the first setDeltaMovement in travel is affected; while jumping on such a connection it
     * is skipped, and the current motion stays as it was.
     */
    @WrapWithCondition(
            method = "travel",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V",
                    ordinal = 0
            )
    )
    private boolean preventSwimmingMotionWhenJumping(final Player instance, final Vec3 movement) {
        return !BedrockInputPermissions.isBedrockConnection() || !BedrockFlightPhysics.isJumping(instance);
    }

    /**
     * With no ordinal, this runs before every getAbilities call in travel. Only vertical motion is
     * zeroed, using the swim amount at partial tick 1.0, the swimming flag and whether the head is
     * in water.
     */
    @Inject(
        method = "travel",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;getAbilities()Lnet/minecraft/world/entity/player/Abilities;"
        )
    )
    private void suppressLiquidJumpDuringSwimmingTransition(final Vec3 input, final CallbackInfo ci) {
        if (BedrockInputPermissions.isBedrockConnection()
            && this.isInWater() && BedrockFlightPhysics.isJumping((Player) (Object) this)) {
            final boolean headInWater = BedrockFluidPhysics.isHeadInWater(this.level(), this.getEyePosition());
            if (BedrockFluidPhysics.shouldSuppressLiquidJump(this.getSwimAmount(1.0F), this.isSwimming(), headInWater)) {
                this.setDeltaMovement(this.getDeltaMovement().x(), 0.0D, this.getDeltaMovement().z());
            }
        }
    }

    /**
     * Only isSwimming calls made inside travel are redirected, so instance.isSwimming() here
     * returns the real value, as adjusted by retainSwimmingWhileFlying. A false return skips
     * travel's swimming branch: out of water, under flight physics after swimming control is
     * applied, or when capping zeroes vertical motion.
     */
    @Redirect(
            method = "travel",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;isSwimming()Z"
            )
    )
    private boolean preventSwimmingResurface(final Player instance) {
        if (BedrockInputPermissions.isBedrockConnection() && instance.isSwimming()) {
            if (!instance.isInWater()) {
                return false;
            }

            if (instance instanceof LocalPlayer player && BedrockFlightPhysics.applies(player)) {
                BedrockFlightPhysics.applySwimmingControl(player);
                return false;
            }

            // Capping is considered only when neither flying nor jumping; it uses the look
            // vector's y and whether the eye block is liquid.
            if (!instance.getAbilities().flying && !instance.isJumping()) {
                final boolean breathingInLiquid = this.level().getBlockState(BlockPos.containing(this.getEyePosition())).liquid();
                if (BedrockFluidPhysics.shouldCapSwimming(this.getLookAngle().y, breathingInLiquid)) {
                    instance.setDeltaMovement(instance.getDeltaMovement().x(), 0, instance.getDeltaMovement().z());
                    return false;
                }
                return true;
            }
            return true;
        }

        return instance.isSwimming();
    }

    /**
     * All three conditions are needed: flight physics applies, motion was captured during this
     * travel, and input was prepared. The captured motion is narrowed from double to float before
     * FlightMovement.finish combines it with friction, inputs and the player's effect context.
     */
    @Redirect(
        method = "travel",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V",
            ordinal = 1
        )
        )
    private void finishNativeFlightMovement(final Player instance, final Vec3 movement) {
        if (instance instanceof LocalPlayer player
            && (BedrockFlightPhysics.applies(player) && viaFabricPlusBedrock$flightMotion != null && viaFabricPlusBedrock$flightInputPrepared)) {
            final Vec3 motion = viaFabricPlusBedrock$flightMotion;
            final Position3f result = FlightMovement.finish(
                new Position3f((float) motion.x, (float) motion.y, (float) motion.z),
                viaFabricPlusBedrock$flightFriction,
                viaFabricPlusBedrock$flightInputX,
                viaFabricPlusBedrock$flightInputZ,
                BedrockMovementEffects.flightContext(player.getId())
            );
            instance.setDeltaMovement(result.x(), result.y(), result.z());
        } else {
            instance.setDeltaMovement(movement);
        }
        // Reset on both branches, so an input prepared for one travel never carries into the next.
        viaFabricPlusBedrock$flightInputPrepared = false;
    }

    /**
     * Replaces only the first isSpectator result in tick; BedrockPlayerModes.noClip receives the
     * vanilla spectator value.
     */
    @ModifyExpressionValue(
        method = "tick",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;isSpectator()Z",
            ordinal = 0
        )
    )
    private boolean nativeNoClip(final boolean spectator) {
        return BedrockPlayerModes.noClip((Player) (Object) this, spectator);
    }

    @ModifyReturnValue(method = "getDimensionChangingDelay", at = @At("RETURN"))
    private int nativePortalDuration(final int delay) {
        return BedrockPlayerModes.portalDuration((Player) (Object) this, delay);
    }

    /**
     * jumpTriggerTime and wasUnderwater are saved by capturePlayerPhysics; the two shadowed
     * methods are called by replayPlayerTick.
     */
    @Shadow protected int jumpTriggerTime;
    @Shadow protected boolean wasUnderwater;
    @Shadow protected abstract boolean updateIsUnderwater();
    @Shadow protected abstract void updatePlayerPose();

    /**
     * Through the mixin, super.tick() runs the superclass tick rather than Player.tick, so the
     * steps around it stand in for Player's own work. The underwater flag is refreshed before that
     * tick and the pose after it. X and Z are clamped to ±2.9999999E7, and the position is set
     * only if clamping changed it; for example, x = 3.1E7 becomes 2.9999999E7.
     */
    @Override
    public void replayPlayerTick() {
        final Player player = (Player) (Object) this;
        this.noPhysics = BedrockPlayerModes.noClip(player, player.isSpectator());
        if (player.isSpectator() || this.isPassenger()) {
            this.setOnGround(false);
        }

        this.updateIsUnderwater();
        super.tick();
        final double x = Mth.clamp(this.getX(), -2.9999999E7D, 2.9999999E7D);
        final double z = Mth.clamp(this.getZ(), -2.9999999E7D, 2.9999999E7D);
        if (x != this.getX() || z != this.getZ()) {
            this.setPos(x, this.getY(), z);
        }
        this.updatePlayerPose();
    }

    /**
     * The jump trigger counts down but never below zero: 7 becomes 6, 0 stays 0. A flying
     * non-passenger has its fall distance reset before aiStep, and after it the head yaw is
     * aligned with body yaw and speed is read from the MOVEMENT_SPEED attribute.
     */
    @Override
    public void replayPlayerAiStep() {
        if (this.jumpTriggerTime > 0) {
            this.jumpTriggerTime--;
        }
        if (((Player) (Object) this).getAbilities().flying && !this.isPassenger()) {
            this.resetFallDistance();
        }
        super.aiStep();
        this.yHeadRot = this.getYRot();
        this.setSpeed((float) this.getAttributeValue(Attributes.MOVEMENT_SPEED));
    }

    /**
     * Ability values go through BedrockPlayerModes.captureAbility, which also receives the player;
     * the other fields are captured directly. Each entry pairs a PhysicsField key with the current
     * value and a setter that writes back, and the boxing casts match the setters' types. A null
     * flight motion is captured as null.
     */
    @Override
    public void capturePlayerPhysics(final PhysicalState.Builder state) {
        final Player player = (Player) (Object) this;
        final Abilities abilities = player.getAbilities();
        BedrockPlayerModes.captureAbility(player, state,
            PhysicsField.FLYING, abilities.flying, v -> abilities.flying = v);
        BedrockPlayerModes.captureAbility(player, state,
            PhysicsField.MAY_FLY, abilities.mayfly, v -> abilities.mayfly = v);
        BedrockPlayerModes.captureAbility(player, state,
            PhysicsField.INVULNERABLE, abilities.invulnerable, v -> abilities.invulnerable = v);
        BedrockPlayerModes.captureAbility(player, state,
            PhysicsField.INSTANT_BUILD, abilities.instabuild, v -> abilities.instabuild = v);
        BedrockPlayerModes.captureAbility(player, state,
            PhysicsField.MAY_BUILD, abilities.mayBuild, v -> abilities.mayBuild = v);
        BedrockPlayerModes.captureAbility(player, state,
            PhysicsField.FLYING_SPEED, abilities.getFlyingSpeed(), abilities::setFlyingSpeed);
        BedrockPlayerModes.captureAbility(player, state,
            PhysicsField.WALKING_SPEED, abilities.getWalkingSpeed(), abilities::setWalkingSpeed);
        state.capture(PhysicsField.JUMP_TRIGGER, (Integer) this.jumpTriggerTime,
            v -> this.jumpTriggerTime = v);
        state.capture(PhysicsField.WAS_UNDERWATER, (Boolean) this.wasUnderwater,
            v -> this.wasUnderwater = v);
        state.capture(PhysicsField.FLIGHT_MOTION, this.viaFabricPlusBedrock$flightMotion,
            v -> this.viaFabricPlusBedrock$flightMotion = v);
        state.capture(PhysicsField.FLIGHT_FRICTION, (Float) this.viaFabricPlusBedrock$flightFriction,
            v -> this.viaFabricPlusBedrock$flightFriction = v);
        state.capture(PhysicsField.FLIGHT_INPUT_X, (Float) this.viaFabricPlusBedrock$flightInputX,
            v -> this.viaFabricPlusBedrock$flightInputX = v);
        state.capture(PhysicsField.FLIGHT_INPUT_Z, (Float) this.viaFabricPlusBedrock$flightInputZ,
            v -> this.viaFabricPlusBedrock$flightInputZ = v);
        state.capture(PhysicsField.FLIGHT_PREPARED, (Boolean) this.viaFabricPlusBedrock$flightInputPrepared,
            v -> this.viaFabricPlusBedrock$flightInputPrepared = v);
    }

    /**
     * Keys for capturePlayerPhysics; each of the 14 constants is used there exactly once.
     */
    private enum PhysicsField {
        FLYING,
        MAY_FLY,
        INVULNERABLE,
        INSTANT_BUILD,
        MAY_BUILD,
        FLYING_SPEED,
        WALKING_SPEED,
        JUMP_TRIGGER,
        WAS_UNDERWATER,
        FLIGHT_MOTION,
        FLIGHT_FRICTION,
        FLIGHT_INPUT_X,
        FLIGHT_INPUT_Z,
        FLIGHT_PREPARED
    }
}

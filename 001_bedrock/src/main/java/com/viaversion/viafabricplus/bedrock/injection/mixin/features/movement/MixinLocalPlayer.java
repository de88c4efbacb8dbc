/*
 * Adjusts the local player's movement to follow Bedrock rules on a Bedrock connection, and lets a
 * physics replay re-run player ticks from recorded state. On a Bedrock connection, item use is
 * mirrored in the entity's living flags. Swimming and posture are recomputed right after input is
 * applied. Sneaking and item-use speed scales replace the vanilla values. After each sendChanges a
 * PlayerPredictionPayload is sent, plus a vehicle prediction when one is captured. Per-tick fields
 * are reset at the head of aiStep, filled during input and jumping, and read at send time, so
 * their order within a tick matters. While replaying, tick and aiStep run through replay hooks,
 * recorded item-use state is swapped in around aiStep, and screen-only effects are skipped.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockPlayerPosture;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockTeleportTravel;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerModes;
import com.viaversion.viafabricplus.bedrock.input.BedrockVehiclePredictions;
import com.viaversion.viafabricplus.bedrock.input.PlayerPredictionPayload;
import com.viaversion.viafabricplus.bedrock.input.VehiclePredictionPayload;
import com.viaversion.viafabricplus.bedrock.movement.BedrockClimbingPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFlightPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFluidPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockPlayerPosture;
import com.viaversion.viafabricplus.bedrock.movement.BedrockTeleportTravel;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalInput;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalItemUse;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.PlayerPosture;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.SneakingInputState;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.model.Position3f;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bedrock fields added here are per-tick or per-posture state shared across the injections below;
 * every one of them is listed in captureLocalPhysics so a replay can restore it.
 */
@Mixin(LocalPlayer.class)
public abstract class MixinLocalPlayer extends AbstractClientPlayer implements IBedrockPlayerPosture, IBedrockTeleportTravel, PhysicalStateAccess.Local {

    @Shadow
    public ClientInput input;

    /**
     * Returning false skips the startUsingItem call driven by synced data on Bedrock;
     * reconcileNativeUseFlag applies the flag change at the next tick head instead.
     */
    @WrapWithCondition(
            method = "onSyncedDataUpdated",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;startUsingItem(Lnet/minecraft/world/InteractionHand;)V")
    )
    private boolean retainNativeLocalUseStart(final LocalPlayer instance, final InteractionHand hand) {
        return !BedrockInputPermissions.isBedrockConnection();
    }

    /**
     * Same as the start case: on Bedrock, a synced-data update never stops item use directly; the
     * tick-head reconciliation does.
     */
    @WrapWithCondition(
            method = "onSyncedDataUpdated",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;stopUsingItem()V")
    )
    private boolean retainNativeLocalUseStop(final LocalPlayer instance) {
        return !BedrockInputPermissions.isBedrockConnection();
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void reconcileNativeUseFlag(final CallbackInfo ci) {
        // Skipped while replaying, so the item-use state swapped in by
        // useRecordedItemMovementState is not altered.
        if (!BedrockInputPermissions.isBedrockConnection() || PhysicalReplayContext.replaying()) return;
        final byte flags = this.entityData.get(DATA_LIVING_ENTITY_FLAGS);
        // Bit 1 marks item use and bit 2 marks the off hand. Flags 3 with no use started gives
        // startUsingItem(OFF_HAND), flags 1 gives MAIN_HAND, and flags 0 while using calls
        // stopUsingItem.
        if ((flags & 1) != 0 && !this.startedUsingItem) {
            this.startUsingItem((flags & 2) != 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        } else if ((flags & 1) == 0 && this.startedUsingItem) {
            this.stopUsingItem();
        }
    }

    @Inject(method = "startUsingItem", at = @At("RETURN"))
    private void publishNativeLocalUseStart(final InteractionHand hand, final CallbackInfo ci) {
        // Checks startedUsingItem because startUsingItem may return without starting. Writing bit
        // 1 here keeps the next tick-head reconciliation from seeing a cleared bit and stopping
        // the use at once.
        if (!BedrockInputPermissions.isBedrockConnection() || PhysicalReplayContext.replaying() || !this.startedUsingItem) return;
        this.setLivingEntityFlag(1, true);
        this.setLivingEntityFlag(2, this.usingItemHand == InteractionHand.OFF_HAND);
    }

    @Inject(method = "stopUsingItem", at = @At("RETURN"))
    private void publishNativeLocalUseStop(final CallbackInfo ci) {
        // Only bit 1 is cleared; the hand bit keeps its last value.
        if (!BedrockInputPermissions.isBedrockConnection() || PhysicalReplayContext.replaying()) return;
        this.setLivingEntityFlag(1, false);
    }

    @Unique
    private final BedrockTeleportTravel viaFabricPlusBedrock$teleportTravel = new BedrockTeleportTravel();

    @Override
    public BedrockTeleportTravel viaFabricPlusBedrock$teleportTravel() {
        return this.viaFabricPlusBedrock$teleportTravel;
    }

    /**
     * Swimming state at the head of aiStep, before input is applied; updateSwimmingBeforeTravel
     * compares against it.
     */
    @Unique
    private boolean viaFabricPlusBedrock$wasSwimming;
    /**
     * Whether the player was in water at the head of aiStep; it drives isMovingSlowly and is sent
     * in the prediction.
     */
    @Unique
    private boolean viaFabricPlusBedrock$inputInWater;
    /**
     * True only when a vanilla ground jump ran on a Bedrock connection during this aiStep; cleared
     * at each aiStep head.
     */
    @Unique
    private boolean viaFabricPlusBedrock$groundJump;

    @Unique
    private PlayerPosture viaFabricPlusBedrock$posture = PlayerPosture.STANDING;

    @Override
    public PlayerPosture viaFabricPlusBedrock$posture() {
        return this.viaFabricPlusBedrock$posture;
    }

    @Unique
    private final SneakingInputState viaFabricPlusBedrock$sneakingInput = new SneakingInputState();
    @Unique
    private float viaFabricPlusBedrock$sneakingScale = 0.3F;
    @Unique
    private float viaFabricPlusBedrock$itemUseScale = 1.0F;

    @Shadow
    private boolean crouching;
    @Shadow
    private int sprintTriggerTime;
    @Shadow
    private int jumpRidingTicks;
    @Shadow
    private float jumpRidingScale;

    @Shadow
    private boolean autoJumpEnabled;
    @Shadow
    private int autoJumpTime;

    @Shadow
    private boolean wasFallFlying;

    @Shadow
    private boolean startedUsingItem;
    @Shadow
    private InteractionHand usingItemHand;

    protected MixinLocalPlayer(final ClientLevel level, final GameProfile gameProfile) {
        super(level, gameProfile);
    }

    @Inject(method = "moveTowardsClosestSpace", at = @At("HEAD"), cancellable = true)
    private void respectNativeBlockEscapeFlag(final double x, final double z, final CallbackInfo ci) {
        // With no actor snapshot, vanilla pushing still runs. It is cancelled only when a snapshot
        // exists and lacks PUSH_TOWARDS_CLOSEST_SPACE.
        if (!BedrockInputPermissions.isBedrockConnection()) return;
        final NativeActorMessage.Snapshot actor = BedrockActorState.state(this.getUUID());
        if (actor != null && !actor.flags().contains(ActorFlags.PUSH_TOWARDS_CLOSEST_SPACE)) ci.cancel();
    }

    @Override
    public void updateSwimming() {
        // On Bedrock connections swimming is recomputed after input in updateSwimmingBeforeTravel.
        if (!BedrockInputPermissions.isBedrockConnection()) super.updateSwimming();
    }

    @Inject(method = "aiStep", at = @At("HEAD"))
    private void rememberPreviousSwimming(final CallbackInfo ci) {
        // Movement corrections are replayed before the swim and water snapshots, so the snapshots
        // see the corrected state.
        if (BedrockInputPermissions.isBedrockConnection()) BedrockMovementEffects.replayCorrections();
        this.viaFabricPlusBedrock$wasSwimming = this.isSwimming();
        this.viaFabricPlusBedrock$inputInWater = this.isInWater();
        this.viaFabricPlusBedrock$groundJump = false;
        // Per-tick values start neutral here; the input and jump hooks later in this aiStep may
        // overwrite them.
        this.viaFabricPlusBedrock$itemUseScale = 1.0F;
        if (!BedrockInputPermissions.isBedrockConnection()) return;
        // getOrThrow throws if Swift Sneak is absent from the level's enchantment registry.
        final Holder.Reference<Enchantment> swiftSneak = this.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SWIFT_SNEAK);
        // The sneaking input advances with last tick's posture and the Swift Sneak level on the
        // leg-slot item; the scale is stored before modifyInput reads it.
        this.viaFabricPlusBedrock$sneakingScale = this.viaFabricPlusBedrock$sneakingInput.advance(
                this.viaFabricPlusBedrock$posture,
                EnchantmentHelper.getItemEnchantmentLevel(swiftSneak, this.getItemBySlot(EquipmentSlot.LEGS))
        );
    }

    @Override
    public void jumpFromGround() {
        // While climbing physics applies, no jump happens and groundJump stays false.
        if (BedrockClimbingPhysics.applies((LocalPlayer) (Object) this)) return;
        super.jumpFromGround();
        this.viaFabricPlusBedrock$groundJump = BedrockInputPermissions.isBedrockConnection();
    }

    @ModifyReturnValue(method = "isMovingSlowly", at = @At("RETURN"))
    private boolean usePreviousNativePostureForInput(final boolean original) {
        // On Bedrock, slowness follows the posture rules using the shift key, flight and the
        // in-water snapshot, not the vanilla crouch check.
        return !BedrockInputPermissions.isBedrockConnection()
                ? original
                : this.viaFabricPlusBedrock$posture.slowsMovementInput(this.input.keyPresses.shift(), this.getAbilities().flying, this.viaFabricPlusBedrock$inputInWater);
    }

    @ModifyExpressionValue(
            method = "modifyInput",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;getAttributeValue(Lnet/minecraft/core/Holder;)D")
    )
    private double useNativeSneakingScale(final double original) {
        // Replaces each getAttributeValue result inside modifyInput with the scale from the
        // sneaking-input state.
        if (!BedrockInputPermissions.isBedrockConnection()) return original;
        return this.viaFabricPlusBedrock$sneakingScale;
    }

    @ModifyReturnValue(method = "itemUseSpeedMultiplier", at = @At("RETURN"))
    private float applyItemUseAfterNativePosture(final float original) {
        // Neutralised on Bedrock because retainNativeNormalizedInput already scales input by the
        // item's speed multiplier.
        return BedrockInputPermissions.isBedrockConnection() ? 1.0F : original;
    }

    @WrapOperation(
            method = "modifyInput",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;modifyInputSpeedForSquareMovement(Lnet/minecraft/world/phys/Vec2;)Lnet/minecraft/world/phys/Vec2;")
    )
    private Vec2 retainNativeNormalizedInput(final Vec2 input, final Operation<Vec2> original) {
        // On Bedrock the vanilla square-movement adjustment is not called at all; the raw input is
        // only scaled.
        if (!BedrockInputPermissions.isBedrockConnection()) return original.call(input);
        final ItemStack item = this.getUseItem();
        // A consumable that is not used on release and has no ticks left counts as finished, so it
        // no longer slows movement.
        final boolean expiredConsumable = item.has(DataComponents.CONSUMABLE)
                && !item.useOnRelease()
                && this.getUseItemRemainingTicks() <= 0;
        // For example, input (1, 0) while using an item whose use effects give a multiplier of 0.2
        // becomes (0.2, 0). A passenger, an idle player or a finished consumable gets 1.
        this.viaFabricPlusBedrock$itemUseScale = this.isUsingItem() && !this.isPassenger() && !expiredConsumable
                ? item.getOrDefault(DataComponents.USE_EFFECTS, UseEffects.DEFAULT).speedMultiplier()
                : 1.0F;
        return input.scale(this.viaFabricPlusBedrock$itemUseScale);
    }

    @Shadow
    protected abstract boolean isSprintingPossible(final boolean allowedInShallowWater);

    @Redirect(
            method = {
                    "shouldStopRunSprinting",
                    "canStartSprinting"
            },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;isSprintingPossible(Z)Z")
    )
    private boolean allowNonSwimWaterSprinting(final LocalPlayer instance, final boolean allowedInShallowWater) {
        // Both sprint checks treat shallow water as allowed on Bedrock, so water alone neither
        // blocks nor ends run sprinting there.
        return this.isSprintingPossible(allowedInShallowWater || BedrockInputPermissions.isBedrockConnection());
    }

    @ModifyExpressionValue(
            method = "shouldStopSwimSprinting",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/ClientInput;hasForwardImpulse()Z")
    )
    private boolean retainSprintUntilSwimmingStops(final boolean original) {
        // On Bedrock, forward impulse counts as present here, so releasing forward does not end
        // swim sprinting by this check.
        return original || BedrockInputPermissions.isBedrockConnection();
    }

    @Inject(method = "applyInput", at = @At("RETURN"))
    private void updateSwimmingBeforeTravel(final CallbackInfo ci) {
        if (!BedrockInputPermissions.isBedrockConnection()) return;
        // One space query feeds both the swim decision and the posture update below.
        final PlayerPosture.Space space = BedrockPlayerPosture.space(this);
        // A swimmer without room to stand keeps swimming, such as in a one-block gap; otherwise
        // the vanilla rule decides.
        if (this.viaFabricPlusBedrock$wasSwimming && !space.standing()) this.setSwimming(true);
        else super.updateSwimming();
        final boolean breathingInAir = this.level().getBlockState(BlockPos.containing(this.getEyePosition())).isAir();
        // No forward input always ends swimming. A swimmer whose eyes are in air, whose look angle
        // does not allow staying at the surface and who has room to stand also stops. A new
        // swimmer must pass canStartSwimming with look pitch, eye air and the air above the body
        // center.
        if (!this.input.hasForwardImpulse()) this.setSwimming(false);
        else if (this.viaFabricPlusBedrock$wasSwimming && breathingInAir && !BedrockFluidPhysics.canRemainSwimmingAtSurface(this.getLookAngle()) && space.standing()) this.setSwimming(false);
        else if (!this.viaFabricPlusBedrock$wasSwimming && this.isSwimming()) {
            final boolean airAboveBodyCenter = this.level().getBlockState(BedrockFluidPhysics.aboveBodyCenter(this.getBoundingBox())).isAir();
            if (!BedrockFluidPhysics.canStartSwimming(this.getLookAngle().y, breathingInAir, airAboveBodyCenter)) this.setSwimming(false);
        }
        // Crawling and sneaking carry over from last tick. The squared input length, xxa² + zza²
        // (for example 0.5² + 1² = 1.25), tells posture whether there is movement input.
        this.viaFabricPlusBedrock$posture = new PlayerPosture(this.isSwimming(), this.viaFabricPlusBedrock$posture.crawling(), this.viaFabricPlusBedrock$posture.sneaking())
                .next(
                        space,
                        new PlayerPosture.Input(
                                this.input.keyPresses.shift(),
                                this.getAbilities().flying,
                                this.isPassenger() || this.isSpectator() || this.isFallFlying() || this.isAutoSpinAttack(),
                                this.isInWater(),
                                this.xxa * this.xxa + this.zza * this.zza,
                                true
                        )
                );
        // The posture result is final: it overrides the swim decision above and sets the shift-key
        // flag used by sneaking.
        this.setSwimming(this.viaFabricPlusBedrock$posture.swimming());
        this.setShiftKeyDown(this.viaFabricPlusBedrock$posture.sneaking());
    }

    @WrapWithCondition(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V")
    )
    private boolean replaceJavaVerticalFlightInput(final LocalPlayer player, final Vec3 motion) {
        // Each setDeltaMovement call in aiStep is skipped while Bedrock flight physics applies;
        // applyNativeFlightInput sets the motion instead.
        return !BedrockFlightPhysics.applies(player);
    }

    @WrapWithCondition(
            method = "onGameModeChanged",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V")
    )
    private boolean resetMotionOnlyForJavaGameModes(final LocalPlayer player, final Vec3 ignored) {
        // On Bedrock, a game-mode change keeps the current motion instead of resetting it.
        return !BedrockInputPermissions.isBedrockConnection();
    }

    /**
     * Runs just before the parent aiStep, after input has been processed; no connection check is
     * made here.
     */
    @Inject(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/AbstractClientPlayer;aiStep()V"))
    private void applyNativeFlightInput(final CallbackInfo ci) {
        BedrockFlightPhysics.applyInput((LocalPlayer) (Object) this);
    }

    @Inject(method = "sendChanges", at = @At("RETURN"))
    private void sendBedrockPrediction(final CallbackInfo ci) {
        final LocalPlayer player = (LocalPlayer) (Object) this;
        // Nothing is sent until the connection reports the client as loaded.
        if (!BedrockInputPermissions.isBedrockConnection() || !player.connection.hasClientLoaded()) return;
        final long frame = BedrockMovementEffects.completeFrame();
        // The corrected position is synchronized even when the frame is negative or the channel
        // cannot send; only the payloads depend on those checks.
        BedrockPhysicalReplay.synchronizeCorrectedPosition(player);
        if (frame < 0 || !ClientPlayNetworking.canSend(PlayerPredictionPayload.TYPE)) return;
        final Vec3 motion = player.getDeltaMovement();
        // Position and motion are narrowed to float; posture, collisions, jump, water and item-use
        // scale are this tick's values.
        ClientPlayNetworking.send(new PlayerPredictionPayload(new PlayerPrediction(
                frame,
                new Position3f((float) player.getX(), (float) player.getY(), (float) player.getZ()),
                new Position3f((float) motion.x, (float) motion.y, (float) motion.z),
                this.viaFabricPlusBedrock$posture,
                player.horizontalCollision,
                player.verticalCollision,
                this.viaFabricPlusBedrock$groundJump,
                this.viaFabricPlusBedrock$inputInWater,
                this.viaFabricPlusBedrock$itemUseScale
        )));
        // A vehicle prediction goes out for the same frame only when capture returns one.
        final VehiclePrediction vehicle = BedrockVehiclePredictions.capture(player, frame);
        if (vehicle != null) ClientPlayNetworking.send(new VehiclePredictionPayload(vehicle));
    }

    @WrapMethod(method = "move")
    private void retainCompleteLocalWorldMovement(final MoverType type, final Vec3 movement, final Operation<Void> original) {
        // Every move call, in every mode, runs through BedrockPhysicalReplay.motion, which
        // receives the original move as a callback.
        BedrockPhysicalReplay.motion((LocalPlayer) (Object) this, () -> original.call(type, movement));
    }

    @WrapMethod(method = "aiStep")
    private void useRecordedItemMovementState(final Operation<Void> original) {
        // Outside replay the live state is used. When recording, the use state and the low two
        // flag bits are saved before aiStep changes them.
        if (!PhysicalReplayContext.replaying()) {
            if (PhysicalReplayContext.recording()) {
                PhysicalReplayContext.recordItemUse((LocalPlayer) (Object) this, new PhysicalItemUse(
                        this.startedUsingItem,
                        this.usingItemHand,
                        this.useItemRemaining,
                        (byte) (this.entityData.get(DATA_LIVING_ENTITY_FLAGS) & 3),
                        this.useItem
                ));
                PhysicalReplayContext.recordFoodEligibility(this.getFoodData());
            }
            original.call();
            return;
        }
        // During replay the recorded use state replaces the live one for this aiStep only.
        final PhysicalItemUse historical = PhysicalReplayContext.itemUse((LocalPlayer) (Object) this);
        final boolean active = this.startedUsingItem;
        final InteractionHand hand = this.usingItemHand;
        final int remaining = this.useItemRemaining;
        final ItemStack item = this.useItem;
        final byte flags = (byte) (this.entityData.get(DATA_LIVING_ENTITY_FLAGS) & 3);
        this.startedUsingItem = historical.active();
        this.usingItemHand = historical.hand();
        this.useItemRemaining = historical.remaining();
        this.useItem = historical.item();
        // Only the low two flag bits are swapped. For example, live flags 0b0101 with recorded
        // 0b10 give 0b0110.
        this.entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) ((this.entityData.get(DATA_LIVING_ENTITY_FLAGS) & ~3) | historical.flags()));
        try {
            original.call();
        } finally {
            this.startedUsingItem = active;
            this.usingItemHand = hand;
            this.useItemRemaining = remaining;
            this.useItem = item;
            this.entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) ((this.entityData.get(DATA_LIVING_ENTITY_FLAGS) & ~3) | flags));
        }
    }

    @WrapMethod(method = "tick")
    private void replayOnlyPlayerPhysics(final Operation<Void> original) {
        // Every tick passes through teleport travel. During replay the player-only replay tick
        // runs instead of the original tick.
        this.viaFabricPlusBedrock$teleportTravel.runTick(() -> {
            if (PhysicalReplayContext.replaying()) ((PhysicalStateAccess.Player) this).replayPlayerTick();
            else original.call();
        });
    }

    @WrapOperation(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/AbstractClientPlayer;aiStep()V")
    )
    private void retainPhysicalAiWithoutInventoryOrPickup(final LocalPlayer player, final Operation<Void> original) {
        // During replay the parent aiStep is replaced by the replay version.
        if (PhysicalReplayContext.replaying()) ((PhysicalStateAccess.Player) player).replayPlayerAiStep();
        else original.call(player);
    }

    @WrapOperation(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/ClientInput;tick()V")
    )
    private void pollRecordedPhysicalInput(final ClientInput subject, final Operation<Void> original) {
        // Input polling goes through the replay context, which is given the real tick as a
        // callback.
        PhysicalReplayContext.poll(subject, () -> original.call(subject));
    }

    @WrapWithCondition(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;handlePortalTransitionEffect(Z)V")
    )
    private boolean avoidReplayingPortalUi(final LocalPlayer player, final boolean effect) {
        // Portal screen effects are skipped while replaying.
        return !PhysicalReplayContext.replaying();
    }

    @WrapWithCondition(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;processPortalCooldown()V")
    )
    private boolean retainSinglePortalCooldownTick(final LocalPlayer player) {
        // The portal cooldown advances only in live ticks, not again for each replayed tick.
        return !PhysicalReplayContext.replaying();
    }

    @WrapWithCondition(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;tickSpinningEffect()V")
    )
    private boolean avoidReplayingScreenRotation(final LocalPlayer player) {
        // The spinning screen effect is not re-run during replay.
        return !PhysicalReplayContext.replaying();
    }

    @WrapWithCondition(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/tutorial/Tutorial;onInput(Lnet/minecraft/client/player/ClientInput;)V")
    )
    private boolean avoidReplayingTutorialInput(final Tutorial tutorial, final ClientInput input) {
        // Tutorial input hooks see only live input, not replayed input.
        return !PhysicalReplayContext.replaying();
    }

    @ModifyReturnValue(method = "isControlledCamera", at = @At("RETURN"))
    private boolean useHistoricalCameraOwnership(final boolean original) {
        // During replay, camera control is decided by the recorded camera for the current camera
        // entity, not by the live one.
        return PhysicalReplayContext.replaying()
                ? PhysicalReplayContext.camera(Minecraft.getInstance().getCameraEntity()) == (Object) this
                : original;
    }

    @Override
    public void captureLocalPhysics(final PhysicalState.Builder state) {
        this.viaFabricPlusBedrock$teleportTravel.capture(state);
        state.capture(
                PhysicsField.PERMISSIONS,
                BedrockInputPermissions.current(),
                PhysicalReplayContext::restorePermissions
        );
        BedrockPlayerModes.capture((LocalPlayer) (Object) this, state);
        // Game mode is read from the client's game-mode controller and restored through the replay
        // context.
        BedrockPlayerModes.captureAbility((LocalPlayer) (Object) this, state, PhysicsField.GAME_MODE, Minecraft.getInstance().gameMode.getPlayerMode(),
                PhysicalReplayContext::restoreGameMode);
        state.capture(
                PhysicsField.INPUT,
                PhysicalInput.capture(this.input),
                original -> original.restore(this.input)
        );
        state.capture(PhysicsField.POSTURE, this.viaFabricPlusBedrock$posture, original -> this.viaFabricPlusBedrock$posture = original);
        state.capture(PhysicsField.WAS_SWIMMING, this.viaFabricPlusBedrock$wasSwimming, original -> this.viaFabricPlusBedrock$wasSwimming = original);
        state.capture(PhysicsField.INPUT_IN_WATER, this.viaFabricPlusBedrock$inputInWater, original -> this.viaFabricPlusBedrock$inputInWater = original);
        state.capture(PhysicsField.GROUND_JUMP, this.viaFabricPlusBedrock$groundJump, original -> this.viaFabricPlusBedrock$groundJump = original);
        state.capture(PhysicsField.SNEAKING_INPUT, this.viaFabricPlusBedrock$sneakingInput.snapshot(), this.viaFabricPlusBedrock$sneakingInput::restore);
        state.capture(PhysicsField.SNEAKING_SCALE, this.viaFabricPlusBedrock$sneakingScale, original -> this.viaFabricPlusBedrock$sneakingScale = original);
        state.capture(PhysicsField.ITEM_USE_SCALE, this.viaFabricPlusBedrock$itemUseScale, original -> this.viaFabricPlusBedrock$itemUseScale = original);
        state.capture(PhysicsField.CROUCHING, this.crouching, original -> this.crouching = original);
        state.capture(PhysicsField.SPRINT_TRIGGER_TIME, this.sprintTriggerTime, original -> this.sprintTriggerTime = original);
        state.capture(PhysicsField.JUMP_RIDING_TICKS, this.jumpRidingTicks, original -> this.jumpRidingTicks = original);
        state.capture(PhysicsField.JUMP_RIDING_SCALE, this.jumpRidingScale, original -> this.jumpRidingScale = original);
        state.capture(PhysicsField.AUTO_JUMP_ENABLED, this.autoJumpEnabled, original -> this.autoJumpEnabled = original);
        state.capture(PhysicsField.AUTO_JUMP_TIME, this.autoJumpTime, original -> this.autoJumpTime = original);
        state.capture(PhysicsField.WAS_FALL_FLYING, this.wasFallFlying, original -> this.wasFallFlying = original);
    }

    /**
     * Keys for captureLocalPhysics. Each of the 17 constants is used by exactly one capture call
     * there.
     */
    private enum PhysicsField {
        PERMISSIONS, GAME_MODE, INPUT, POSTURE, WAS_SWIMMING, INPUT_IN_WATER, GROUND_JUMP, SNEAKING_INPUT, SNEAKING_SCALE, ITEM_USE_SCALE, CROUCHING, SPRINT_TRIGGER_TIME,
        JUMP_RIDING_TICKS, JUMP_RIDING_SCALE, AUTO_JUMP_ENABLED, AUTO_JUMP_TIME, WAS_FALL_FLYING
    }

}

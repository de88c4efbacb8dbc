/*
 * Swaps Java movement, fluid, gliding and item-use steps for Bedrock-style calculations on the
 * local player, while other entities keep the original code paths. Nearly every hook checks that
 * the entity is a LocalPlayer and that a Bedrock predicate holds, then calls a Bedrock helper;
 * otherwise it calls the original operation unchanged. Within travelInAir, the gravity hook puts
 * its chosen value in a shared slot that the later gravity-subtraction hook reads. Item use is
 * split across calls: updatingUsingItem stores the stack in a field, the tick RETURN hook replays
 * updateUsingItem after movement, and the updateUsingItem hooks clamp the remaining ticks and
 * complete the use at zero.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.expression.Definition;
import com.llamalad7.mixinextras.expression.Definitions;
import com.llamalad7.mixinextras.expression.Expression;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalDoubleRef;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockFlightMotion;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockTeleportTravel;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.input.BedrockUsedItem;
import com.viaversion.viafabricplus.bedrock.movement.BedrockAirMovement;
import com.viaversion.viafabricplus.bedrock.movement.BedrockClimbingPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFlightPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockGeyserPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockGroundState;
import com.viaversion.viafabricplus.bedrock.movement.BedrockMoveRelative;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.GlideMovement;
import net.draberia.viabedrock.api.model.WaterMovement;
import net.draberia.viabedrock.protocol.model.Position3f;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Abstract so the shadowed LivingEntity methods below can be declared without bodies and still be
 * called as if they were this class's own.
 */
@Mixin(LivingEntity.class)
public abstract class MixinLivingEntity {

    /**
     * Stack captured by retainItemUseThroughMovement during updatingUsingItem and consumed by
     * tickNativeUseAfterMovement at the end of tick; null means no deferred use tick is pending.
     */
    @Unique
    private ItemStack viaFabricPlusBedrock$pendingUseTick;

    /**
     * require and allow of 1 make the mixin fail unless exactly one updateFluidInteraction call in
     * checkFallDamage is matched.
     */
    @WrapOperation(
            method = "checkFallDamage",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;updateFluidInteraction()Z"),
            require = 1, allow = 1
    )
    private boolean keepNativeCurrentTiming(final LivingEntity entity, final Operation<Boolean> original) {
        // Under Bedrock ground state the fluid update still runs and its result is still returned,
        // but any change it makes to delta movement during checkFallDamage is discarded.
        if (entity instanceof final LocalPlayer player && BedrockGroundState.applies(player)) {
            // Captured before the call, because the restore on the next lines needs the pre-update
            // value.
            final Vec3 motion = entity.getDeltaMovement();
            final boolean inFluid = original.call(entity);
            entity.setDeltaMovement(motion);
            return inFluid;
        }
        return original.call(entity);
    }

    @Shadow
    protected abstract void completeUsingItem();

    @Shadow
    protected abstract void updateUsingItem(final ItemStack usingItemStack);

    @WrapOperation(
            method = "handleRelativeFrictionAndCalculateMovement",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;handleOnClimbable(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;"),
            require = 1, allow = 1
    )
    private Vec3 applyNativeClimbingBeforeMovement(
            final LivingEntity entity,
            final Vec3 requestedMotion,
            final Operation<Vec3> original
    ) {
        // The original runs first on every path, so the non-player path is untouched; under
        // Bedrock climbing its clamped result is simply thrown away.
        final Vec3 javaMotion = original.call(entity, requestedMotion);
        if (!(entity instanceof final LocalPlayer player) || !BedrockClimbingPhysics.applies(player)) {
            return javaMotion;
        }
        // X and Z come unclamped from the requested motion, and only Y is rewritten from the jump
        // key and sneak state. For example, with neither key held, beforeMovement receives just
        // the requested Y.
        return new Vec3(
                requestedMotion.x,
                BedrockClimbingPhysics.beforeMovement(
                        requestedMotion.y,
                        player.input.keyPresses.jump(),
                        player.isShiftKeyDown()
                ),
                requestedMotion.z
        );
    }

    @WrapOperation(
            method = "handleRelativeFrictionAndCalculateMovement",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;moveRelative(FLnet/minecraft/world/phys/Vec3;)V"),
            require = 1, allow = 1
    )
    private void applyNativeGroundAndAirAcceleration(
            final LivingEntity entity,
            final float groundAccelerationBoundary,
            final Vec3 requestedMotion,
            final Operation<Void> original
    ) {
        // Under Bedrock air movement the new motion is built from the current motion, the input,
        // the float Java passed and the yaw.
        if (entity instanceof final LocalPlayer player && BedrockAirMovement.applies(player)) {
            player.setDeltaMovement(BedrockMoveRelative.accelerate(
                    player.getDeltaMovement(), requestedMotion, groundAccelerationBoundary, player.getYRot()));
            // Returning here skips the original moveRelative, so Java's acceleration is not added
            // on top of the Bedrock one.
            return;
        }
        original.call(entity, groundAccelerationBoundary, requestedMotion);
    }

    @WrapOperation(
            method = "handleRelativeFrictionAndCalculateMovement",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;onClimbable()Z")
    )
    private boolean retainCollisionResolvedClimbingMotion(final LivingEntity entity, final Operation<Boolean> original) {
        // For a local player under Bedrock climbing this yields false without calling the
        // original, so Java's onClimbable branch is skipped and the motion from collision is kept.
        // With no require, every onClimbable call in the method is matched.
        return (!(entity instanceof final LocalPlayer player) || !BedrockClimbingPhysics.applies(player))
                && original.call(entity);
    }

    // Applies Bedrock wall climbing once gravity has been applied to the airborne motion.
    @Inject(method = "travelInAir", at = @At("RETURN"))
    private void applyNativeWallClimbingAfterGravity(final Vec3 input, final CallbackInfo ci) {
        // Running at RETURN means afterGravity sees the vertical motion after gravity and drag
        // were applied, along with whether a wall was hit horizontally.
        if ((Object) this instanceof final LocalPlayer player && BedrockClimbingPhysics.applies(player)) {
            final Vec3 motion = player.getDeltaMovement();
            player.setDeltaMovement(
                    motion.x,
                    BedrockClimbingPhysics.afterGravity(motion.y, player.horizontalCollision),
                    motion.z
            );
        }
    }

    /**
     * Skips the travel tick when the teleport state of {@link IBedrockTeleportTravel} requests it,
     * otherwise applies Geyser's physics before travelling.
     */
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void applyNativeTravelState(final Vec3 input, final CallbackInfo ci) {
        // Only the local player on a Bedrock connection is affected; other entities travel
        // normally.
        if ((Object) this instanceof final LocalPlayer player && BedrockInputPermissions.isBedrockConnection()) {
            final IBedrockTeleportTravel teleportTravel = (IBedrockTeleportTravel) player;
            if (teleportTravel.viaFabricPlusBedrock$teleportTravel().skipsTravel()) {
                // Cancelling at HEAD skips the whole travel body, so the player does not move at
                // all this tick.
                ci.cancel();
            } else {
                // Runs before the travel body, so Java's movement starts from the motion these
                // physics leave behind.
                BedrockGeyserPhysics.apply(player);
            }
        }
    }

    /**
     * Keeps Java's small-motion cutoff from zeroing the motion while Bedrock flight or air
     * movement applies.
     */
    @ModifyExpressionValue(
            method = "aiStep",
            at = @At("MIXINEXTRAS:EXPRESSION"),
            require = 4, allow = 4
    )
    @Definitions({
            // Both expressions together must match exactly four times in aiStep: the per-axis abs
            // comparisons and the horizontal-distance comparison.
            @Definition(id = "abs", method = "Ljava/lang/Math;abs(D)D"),
            @Definition(id = "horizontalDistanceSqr", method = "Lnet/minecraft/world/phys/Vec3;horizontalDistanceSqr()D")
    })
    @Expression({
            "abs(?) < ?",
            "?.horizontalDistanceSqr() < ?"
    })
    private boolean deferNativeMotionCutoff(final boolean belowJavaCutoff) {
        // Returning false keeps a small component that Java would zero. A non-player, or a player
        // with neither flight nor air movement active, gets Java's comparison result unchanged.
        return belowJavaCutoff
                && (!((Object) this instanceof final LocalPlayer player)
                || (!BedrockFlightPhysics.applies(player) && !BedrockAirMovement.applies(player)));
    }

    /**
     * Ignores the jumping flag in aiStep while Bedrock flight physics apply.
     */
    @ModifyExpressionValue(
            method = "aiStep",
            at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/LivingEntity;jumping:Z", opcode = Opcodes.GETFIELD),
            require = 1, allow = 1
    )
    private boolean clearPhysicalJumpWhileFlying(final boolean jumping) {
        // Only the read of the jumping field inside aiStep is changed; the field itself keeps its
        // value, so other readers still see the real flag.
        return jumping && (!((Object) this instanceof final LocalPlayer player)
                || !BedrockFlightPhysics.applies(player));
    }

    /**
     * Uses the unmodified block friction while Bedrock flight physics apply.
     */
    @WrapOperation(
            method = "travelInAir",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;computeModifiedFriction(FF)F", ordinal = 0)
    )
    private float retainNativeFlightBaseFriction(
            final float blockFriction,
            final float airControlModifier,
            final Operation<Float> original
    ) {
        // Under Bedrock flight the air control modifier is ignored and the raw block friction is
        // used. Only the first computeModifiedFriction call (ordinal 0) is wrapped.
        return (Object) this instanceof final LocalPlayer player && BedrockFlightPhysics.applies(player)
                ? blockFriction
                : original.call(blockFriction, airControlModifier);
    }

    @WrapOperation(
            method = "travelInAir",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;handleRelativeFrictionAndCalculateMovement(Lnet/minecraft/world/phys/Vec3;F)Lnet/minecraft/world/phys/Vec3;")
    )
    private Vec3 captureNativeCollisionMotion(
            final LivingEntity entity,
            final Vec3 input,
            final float verticalInertia,
            final Operation<Vec3> original
    ) {
        // The original runs on every path; the Bedrock steps below only act on its result.
        final Vec3 motion = original.call(entity, input, verticalInertia);
        // The flight check and the air-movement check are independent. If both hold, the motion
        // captured here is the one from before afterCollision is applied.
        if (entity instanceof final LocalPlayer player && BedrockFlightPhysics.applies(player)) {
            ((IBedrockFlightMotion) player).viaFabricPlusBedrock$captureFlightMotion(motion, verticalInertia);
        }
        return entity instanceof final LocalPlayer player && BedrockAirMovement.applies(player)
                ? BedrockAirMovement.afterCollision(motion)
                : motion;
    }

    @ModifyExpressionValue(
            method = "travelInAir",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getEffectiveGravity()D"),
            require = 1, allow = 1
    )
    private double retainNativeAirGravity(
            final double javaGravity,
            @Share("bedrockAirGravity") final LocalDoubleRef retainedGravity
    ) {
        // For Bedrock air movement the gravity is chosen from the current vertical motion, the
        // entity's gravity and Java's effective gravity; otherwise Java's value passes through.
        final double effective = (Object) this instanceof final LocalPlayer player
                && BedrockAirMovement.applies(player)
                ? BedrockAirMovement.effectiveGravity(
                        player.getDeltaMovement().y, player.getGravity(), javaGravity)
                : javaGravity;
        // Written on both branches, so roundNativeAirGravity reads the value chosen in this same
        // travelInAir call through the shared bedrockAirGravity slot.
        retainedGravity.set(effective);
        return effective;
    }

    @ModifyExpressionValue(
            method = "travelInAir",
            at = @At("MIXINEXTRAS:EXPRESSION"),
            require = 1, allow = 1
    )
    @Definition(id = "movementY", local = @Local(type = double.class, name = "movementY"))
    @Expression("movementY - ?")
    private double roundNativeAirGravity(
            final double gravityResult,
            @Local(name = "movementY") final double verticalMotion,
            @Share("bedrockAirGravity") final LocalDoubleRef gravity
    ) {
        // Replaces the whole movementY - gravity result. afterGravity gets the vertical motion
        // from before subtraction plus the shared gravity, not the operand Java used.
        return (Object) this instanceof final LocalPlayer player && BedrockAirMovement.applies(player)
                ? BedrockAirMovement.afterGravity(verticalMotion, gravity.get())
                : gravityResult;
    }

    @ModifyExpressionValue(
            method = "travelInAir",
            at = @At("MIXINEXTRAS:EXPRESSION"),
            require = 1, allow = 1
    )
    @Definition(id = "movementY", local = @Local(type = double.class, name = "movementY"))
    @Expression("movementY * ?")
    private double roundNativeAirDrag(
            final double dragResult,
            @Local(name = "movementY") final double verticalMotion,
            @Local(name = "verticalFriction") final float javaVerticalFriction
    ) {
        // Replaces movementY times the drag factor with afterVerticalDrag, which gets the vertical
        // motion from before the multiplication and Java's vertical friction local.
        return (Object) this instanceof final LocalPlayer player && BedrockAirMovement.applies(player)
                ? BedrockAirMovement.afterVerticalDrag(verticalMotion, javaVerticalFriction)
                : dragResult;
    }

    /**
     * Returns null when the effect is absent; the glide and levitation hooks rely on that null
     * check.
     */
    @Shadow
    @Nullable
    public abstract MobEffectInstance getEffect(final Holder<MobEffect> statusEffect);

    /**
     * Java's water slowdown factor is passed into Bedrock damping as one of its inputs.
     */
    @Shadow
    protected abstract float getWaterSlowDown();

    // Uses Bedrock's water acceleration when an underwater speed is known for the player.
    @WrapOperation(
            method = "travelInWater",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;moveRelative(FLnet/minecraft/world/phys/Vec3;)V")
    )
    private void applyNativeWaterAcceleration(
            final LivingEntity entity,
            final float javaAcceleration,
            final Vec3 input,
            final Operation<Void> original
    ) {
        // The Bedrock path applies only when an underwater speed is known for this entity id;
        // otherwise control falls through to Java's acceleration.
        if (entity instanceof final LocalPlayer player && BedrockInputPermissions.isBedrockConnection()) {
            final Float underwaterSpeed = BedrockMovementEffects.underwaterSpeed(player.getId());
            if (underwaterSpeed != null) {
                // Boosted only when the swim speed multiplier is strictly above 1, so a multiplier
                // of exactly 1.0 gives false.
                final boolean boosted = BedrockMovementEffects.swimSpeedMultiplier(
                        player.getId(),
                        player.isSwimming()
                ) > 1.0F;
                // The acceleration depends on the underwater speed, the player's speed, the Depth
                // Strider level, ground contact and the boost flag; Java's javaAcceleration is
                // ignored.
                final float nativeAcceleration = WaterMovement.acceleration(
                        underwaterSpeed,
                        player.getSpeed(),
                        depthStriderLevel(player),
                        player.onGround(),
                        boosted
                );
                player.setDeltaMovement(BedrockMoveRelative.accelerate(
                        player.getDeltaMovement(),
                        input,
                        nativeAcceleration,
                        player.getYRot()
                ));
                // Skips the original so only the Bedrock acceleration is added.
                return;
            }
        }

        original.call(entity, javaAcceleration, input);
    }

    // Replaces Java's water damping with Bedrock's per-axis damping.
    @WrapOperation(
            method = "travelInWater",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;multiply(DDD)Lnet/minecraft/world/phys/Vec3;")
    )
    private Vec3 applyNativeWaterDamping(
            final Vec3 velocity,
            final double multiplierX,
            final double multiplierY,
            final double multiplierZ,
            final Operation<Vec3> original
    ) {
        // Uses the same condition as applyNativeWaterAcceleration, so water acceleration and
        // damping switch to Bedrock together.
        if ((Object) this instanceof final LocalPlayer player
                && BedrockInputPermissions.isBedrockConnection()
                && BedrockMovementEffects.underwaterSpeed(player.getId()) != null) {
            final boolean boosted = BedrockMovementEffects.swimSpeedMultiplier(
                    player.getId(),
                    player.isSwimming()
            ) > 1.0F;
            // The velocity is narrowed to float for Position3f and widened back afterwards, so the
            // Bedrock path loses double precision. Java's three multipliers are not used.
            final Position3f damped = WaterMovement.damp(
                    new Position3f((float) velocity.x, (float) velocity.y, (float) velocity.z),
                    depthStriderLevel(player),
                    player.onGround(),
                    player.isSprinting(),
                    getWaterSlowDown(),
                    boosted
            );
            return new Vec3(damped.x(), damped.y(), damped.z());
        }
        return original.call(velocity, multiplierX, multiplierY, multiplierZ);
    }

    /**
     * Looks up Depth Strider through the level's registry access; getOrThrow throws if the
     * enchantment is not registered. The level is read from the feet slot only.
     */
    private static int depthStriderLevel(final LocalPlayer player) {
        final var enchantment = player.level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.DEPTH_STRIDER);
        return EnchantmentHelper.getItemEnchantmentLevel(enchantment, player.getItemBySlot(EquipmentSlot.FEET));
    }

    @Inject(method = "updateFallFlyingMovement", at = @At("HEAD"), cancellable = true)
    private void applyNativeGlideTravel(final Vec3 look, final CallbackInfoReturnable<Vec3> cir) {
        // Cancels Java's fall-flying calculation for the local player and returns the Bedrock
        // glide motion instead.
        if (BedrockInputPermissions.isBedrockConnection() && (Object) this instanceof final LocalPlayer player) {
            // Fall distance is forced to 1 only while the look vector's Y is above -0.5. For
            // example, -0.3 sets it and -0.8 leaves it unchanged.
            if (look.y > -0.5) player.fallDistance = 1;
            // Gets both the current and previous pitch and yaw, so the result depends on how far
            // the rotation changed this tick.
            final Position3f nativeMotion = GlideMovement.calculate(
                    new Position3f((float) look.x, (float) look.y, (float) look.z),
                    player.getXRot(), player.getYRot(), player.xRotO, player.yRotO,
                    getEffect(MobEffects.SLOW_FALLING) != null,
                    BedrockMovementEffects.hasGlideBoost(player.getId())
            );
            cir.setReturnValue(new Vec3(nativeMotion.x(), nativeMotion.y(), nativeMotion.z()));
        }
    }

    // Compares the used and current item with Bedrock's item matching for the local player.
    @WrapOperation(
            method = {"updatingUsingItem", "releaseUsingItem"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;isSameItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z")
    )
    private boolean retainNativeUseIdentity(
            final ItemStack used,
            final ItemStack current,
            final Operation<Boolean> original
    ) {
        // Applies to both updatingUsingItem and releaseUsingItem; the argument order (used,
        // current) is kept the same as Java's.
        return (Object) this instanceof LocalPlayer
                && BedrockInputPermissions.isBedrockConnection()
                ? BedrockUsedItem.matches(used, current)
                : original.call(used, current);
    }

    @WrapOperation(
            method = "completeUsingItem",
            at = @At(value = "INVOKE", target = "Ljava/lang/Object;equals(Ljava/lang/Object;)Z")
    )
    private boolean retainNativeCompletionIdentity(
            final Object current,
            final Object used,
            final Operation<Boolean> original
    ) {
        // Any Object.equals call in completeUsingItem is matched, but Bedrock matching is used
        // only when both operands are ItemStacks. The operands are swapped so matches gets the
        // used stack first, as in the hook above.
        return (Object) this instanceof LocalPlayer
                && BedrockInputPermissions.isBedrockConnection()
                && current instanceof final ItemStack currentStack
                && used instanceof final ItemStack usedStack
                ? BedrockUsedItem.matches(usedStack, currentStack)
                : original.call(current, used);
    }

    // Defers the local player's item use tick until the end of the entity tick, after movement.
    @WrapOperation(
            method = "updatingUsingItem",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;updateUsingItem(Lnet/minecraft/world/item/ItemStack;)V")
    )
    private void retainItemUseThroughMovement(
            final LivingEntity entity,
            final ItemStack usingItem,
            final Operation<Void> original
    ) {
        // Nothing runs now; the stack is stored, overwriting any earlier pending one, and replayed
        // by tickNativeUseAfterMovement.
        if (entity instanceof LocalPlayer && BedrockInputPermissions.isBedrockConnection()) {
            viaFabricPlusBedrock$pendingUseTick = usingItem;
        } else {
            original.call(entity, usingItem);
        }
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void tickNativeUseAfterMovement(final CallbackInfo ci) {
        // Read and cleared before any check, so a stored stack is replayed at most once and never
        // carries over to a later tick.
        final ItemStack usingItem = viaFabricPlusBedrock$pendingUseTick;
        viaFabricPlusBedrock$pendingUseTick = null;
        // Replayed only if the player is still using an item and it is the same stack instance
        // (reference equality), so switching or stopping use drops the deferred tick.
        if (usingItem != null
                && (Object) this instanceof final LocalPlayer player
                && player.isUsingItem()
                && player.getUseItem() == usingItem) {
            // This call enters updateUsingItem, where boundNativeItemUseDuration and
            // completeNativeLocalUse also apply.
            updateUsingItem(usingItem);
        }
    }

    // Keeps the remaining use duration of the local player from going below zero.
    @WrapOperation(
            method = "updateUsingItem",
            at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/LivingEntity;useItemRemaining:I", opcode = Opcodes.PUTFIELD)
    )
    private void boundNativeItemUseDuration(
            final LivingEntity entity,
            final int remaining,
            final Operation<Void> original
    ) {
        // For the local player on Bedrock, a computed remaining count of -1 is stored as 0; other
        // entities store the raw value.
        original.call(
                entity,
                entity instanceof LocalPlayer && BedrockInputPermissions.isBedrockConnection()
                        ? Math.max(0, remaining)
                        : remaining
        );
    }

    // Completes the use once no ticks remain, unless the item is used on release.
    @Inject(method = "updateUsingItem", at = @At("RETURN"))
    private void completeNativeLocalUse(final ItemStack usingItem, final CallbackInfo ci) {
        // Because the clamp above keeps the count from going negative, the exact check against 0
        // is enough to catch the end of use.
        if ((Object) this instanceof final LocalPlayer player
                && BedrockInputPermissions.isBedrockConnection()
                && player.getUseItemRemainingTicks() == 0
                && !usingItem.useOnRelease()) {
            completeUsingItem();
        }
    }

    // Bedrock reaches its upper/lower pose one tenth at a time.
    @ModifyConstant(
            method = "updateSwimAmount",
            constant = @Constant(floatValue = 0.09F),
            require = 2
    )
    private float useNativeSwimmingBlendStep(final float step) {
        // require 2 needs both 0.09 constants in updateSwimAmount to be found; on Bedrock both
        // become 0.1.
        return BedrockInputPermissions.isBedrockConnection() ? 0.1F : step;
    }

    // On Bedrock, the fluid-falling adjustment depends on swimming instead of sprinting.
    @Redirect(
            method = "getFluidFallingAdjustedMovement",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;isSprinting()Z")
    )
    private boolean changeFluidGravityCondition(final LivingEntity instance) {
        // Unlike the other hooks, this applies to any entity while a Bedrock connection is active,
        // not just the local player.
        return BedrockInputPermissions.isBedrockConnection() ? instance.isSwimming() : instance.isSprinting();
    }

    /**
     * Moves the vertical velocity a fifth of the way towards the levitation target speed each tick.
     */
    @Inject(method = "getFluidFallingAdjustedMovement", at = @At("HEAD"), cancellable = true)
    private void applyLevitationVelocity(
            final double gravity,
            final boolean isFalling,
            final Vec3 velocity,
            final CallbackInfoReturnable<Vec3> cir
    ) {
        // The effect is read before the connection check; without levitation, Java's adjustment
        // runs, including the redirected swimming check.
        final MobEffectInstance levitation = getEffect(MobEffects.LEVITATION);
        if (BedrockInputPermissions.isBedrockConnection() && levitation != null) {
            // The target rises by 0.05 per amplifier level: amplifier 0 gives 0.05 and amplifier 1
            // gives 0.1.
            final double target = (levitation.getAmplifier() + 1) * 0.05D;
            // With target 0.05 and a vertical velocity of -0.1, the new Y is -0.1 + 0.15 × 0.2 =
            // -0.07; horizontal motion is kept.
            cir.setReturnValue(new Vec3(velocity.x, velocity.y + (target - velocity.y) * 0.2D, velocity.z));
        }
    }

}

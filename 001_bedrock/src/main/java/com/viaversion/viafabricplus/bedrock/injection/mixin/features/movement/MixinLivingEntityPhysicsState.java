/*
 * Extends the physical state of each LivingEntity with body and head yaw, the xxa and zza inputs,
 * speed, jump fields and swim amounts. Each value is captured through the builder, together with a
 * lambda or setter that writes it back. getItemBySlot is also hooked at its head. While
 * PhysicalReplayContext has a recorded stack for this entity and slot, that stack is returned in
 * place of the live one.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The living layer of an actor's physics: body and head rotation, movement input, jump and swim
 * state. Item use is swapped by the local player's own replay hooks, so it is not captured here.
 */
@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityPhysicsState implements PhysicalStateAccess.Living {
    /**
     * These private and protected fields are shadowed because the capture lambdas must assign
     * them, not only read them.
     */
    @Shadow
    protected boolean jumping;
    @Shadow
    private float swimAmount;
    @Shadow
    private float swimAmountO;
    @Shadow
    private int noJumpDelay;

    /**
     * A replayed step sees the equipment recorded with it, so armour and held items cannot change
     * its physics after the fact.
     */
    @Inject(method = "getItemBySlot", at = @At("HEAD"), cancellable = true)
    private void useRecordedEquipment(final EquipmentSlot slot, final CallbackInfoReturnable<ItemStack> cir) {
        // A null from the context means no recording applies, and the vanilla lookup runs
        // unchanged. A non-null stack cancels the method and becomes its result.
        final ItemStack recorded = PhysicalReplayContext.equipment((LivingEntity) (Object) this, slot);
        if (recorded != null) cir.setReturnValue(recorded);
    }

    @Override
    public void captureLivingPhysics(final PhysicalState.Builder state) {
        final LivingEntity entity = (LivingEntity) (Object) this;
        // The current and previous-tick body and head yaw are captured as separate keys, so a
        // restore sets all four.
        state.capture(Field.Y_BODY_ROT, entity.yBodyRot, value -> entity.yBodyRot = value);
        state.capture(Field.Y_BODY_ROT_O, entity.yBodyRotO, value -> entity.yBodyRotO = value);
        state.capture(Field.Y_HEAD_ROT, entity.yHeadRot, value -> entity.yHeadRot = value);
        state.capture(Field.Y_HEAD_ROT_O, entity.yHeadRotO, value -> entity.yHeadRotO = value);
        state.capture(Field.XXA, entity.xxa, value -> entity.xxa = value);
        state.capture(Field.ZZA, entity.zza, value -> entity.zza = value);
        // Speed goes through getSpeed and setSpeed rather than a shadowed field.
        state.capture(Field.SPEED, entity.getSpeed(), entity::setSpeed);
        state.capture(Field.JUMPING, this.jumping, value -> this.jumping = value);
        state.capture(Field.NO_JUMP_DELAY, this.noJumpDelay, value -> this.noJumpDelay = value);
        // Both the current and previous swim amounts are captured, so a restore returns the pair
        // together.
        state.capture(Field.SWIM_AMOUNT, this.swimAmount, value -> this.swimAmount = value);
        state.capture(Field.SWIM_AMOUNT_O, this.swimAmountO, value -> this.swimAmountO = value);
    }

    /**
     * Keys for the captured values, one per capture call.
     */
    private enum Field {
        Y_BODY_ROT,
        Y_BODY_ROT_O,
        Y_HEAD_ROT,
        Y_HEAD_ROT_O,
        XXA,
        ZZA,
        SPEED,
        JUMPING,
        NO_JUMP_DELAY,
        SWIM_AMOUNT,
        SWIM_AMOUNT_O
    }
}

/*
 * Adds a horse's pending jump scale and its jumping flag to a physical state. Both are read from
 * shadowed protected fields, and lambdas assign them back.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.world.entity.animal.equine.AbstractHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * The rider-driven jump of a horse: the charged jump waiting to run and whether a jump is under
 * way.
 */
@Mixin(AbstractHorse.class)
public abstract class MixinHorsePhysicsState implements PhysicalStateAccess.Horse {
    /**
     * These are shadowed so the capture lambdas can both read and assign the protected fields
     * directly, since no accessor is used.
     */
    @Shadow
    protected float playerJumpPendingScale;
    @Shadow
    protected boolean isJumping;

    @Override
    public void captureHorsePhysics(final PhysicalState.Builder state) {
        state.capture(Field.PLAYER_JUMP_PENDING_SCALE, this.playerJumpPendingScale, value -> this.playerJumpPendingScale = value);
        state.capture(Field.IS_JUMPING, this.isJumping, value -> this.isJumping = value);
    }

    /**
     * These are the keys for the two captured values, and each one is used by exactly one capture
     * call.
     */
    private enum Field {
        PLAYER_JUMP_PENDING_SCALE,
        IS_JUMPING
    }
}

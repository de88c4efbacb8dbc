/*
 * Adjusts client block breaking for Bedrock connections by rewriting the destroy-target check, the
 * completion threshold and the post-break delay. It also holds continueDestroyBlock back from
 * starting on a block again right after a break. The unique fields are shared state between the
 * injections. The delay hook records the finished target, a deadline and a tick pause, and the
 * wrapped startDestroyBlock call inside continueDestroyBlock reads them. stopDestroyBlock, or a
 * startDestroyBlock not made by that wrapper, clears them. The delay hook picks the deadline from
 * the rate stored by the most recent getDestroyProgress capture.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.misc;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMiningInput;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class MixinBedrockMining {
    @Shadow
    private boolean isDestroying;

    @Shadow
    private BlockPos destroyBlockPos;

    /**
     * Ticks left before a restart is allowed when the mining input does not apply; set to 2 by the
     * delay hook and counted down at the end of tick.
     */
    @Unique
    private int viaFabricPlusBedrock$miningPause;

    /**
     * Position of the block whose break just completed while the mining input applies; null means
     * no hold is active.
     */
    @Unique
    private BlockPos viaFabricPlusBedrock$completedTarget;

    /**
     * System.nanoTime value before which a restart on the retained target is refused; reset to 0
     * whenever the target is cleared.
     */
    @Unique
    private long viaFabricPlusBedrock$miningDeadline;

    /**
     * True only while the wrapped startDestroyBlock call inside continueDestroyBlock runs, so the
     * startDestroyBlock head hook can tell that call from other starts.
     */
    @Unique
    private boolean viaFabricPlusBedrock$automaticStart;

    /**
     * Last value returned by getDestroyProgress in continueDestroyBlock, read when a break
     * completes.
     */
    @Unique
    private float viaFabricPlusBedrock$miningRate;

    @Shadow
    public abstract GameType getPlayerMode();

    /**
     * On Bedrock, nothing counts as the same target unless destroying is active. In survival an
     * equal position is then enough even when the vanilla check said no; in other modes the
     * vanilla answer must also hold.
     */
    @ModifyReturnValue(method = "sameDestroyTarget", at = @At("RETURN"), require = 1)
    private boolean retainActiveBedrockTarget(boolean sameTarget, BlockPos position) {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            return sameTarget;
        }

        return isDestroying
                && (sameTarget
                || getPlayerMode() == GameType.SURVIVAL && destroyBlockPos.equals(position));
    }

    /**
     * Any stop ends the hold and reports the mining gesture as released.
     */
    @Inject(method = "stopDestroyBlock", at = @At("HEAD"), require = 1)
    private void cancelBedrockMiningGesture(CallbackInfo ci) {
        viaFabricPlusBedrock$completedTarget = null;
        viaFabricPlusBedrock$miningDeadline = 0L;
        BedrockMiningInput.send(false);
    }

    @Inject(method = "startDestroyBlock", at = @At("HEAD"), require = 1)
    private void beginFreshBedrockMining(
            BlockPos position,
            Direction direction,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Skipped for the nested call from beginBedrockContinuation, so an automatic restart
        // neither reports a release nor drops the hold state that the wrapper manages itself.
        if (!viaFabricPlusBedrock$automaticStart) {
            viaFabricPlusBedrock$completedTarget = null;
            viaFabricPlusBedrock$miningDeadline = 0L;
            BedrockMiningInput.send(false);
        }
    }

    @Inject(method = "tick", at = @At("TAIL"), require = 1)
    private void advanceBedrockMiningPause(CallbackInfo ci) {
        // Stops at 0, so the pause never goes negative.
        if (viaFabricPlusBedrock$miningPause > 0) {
            viaFabricPlusBedrock$miningPause--;
        }
    }

    @WrapOperation(
            method = "continueDestroyBlock",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;startDestroyBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;)Z"
            ),
            require = 1
    )
    private boolean beginBedrockContinuation(
            MultiPlayerGameMode mode,
            BlockPos position,
            Direction direction,
            Operation<Boolean> original
    ) {
        boolean bedrock = BedrockInputPermissions.isBedrockConnection();
        boolean retained = BedrockMiningInput.applies() && viaFabricPlusBedrock$completedTarget != null;
        // While the hold lasts, no start happens. For example, a block mined at rate 0.5 sets a
        // deadline 250 ms after completion, and calls within that window return false.
        if (retained && System.nanoTime() < viaFabricPlusBedrock$miningDeadline) {
            return false;
        }

        // Without a retained target, the 2-tick pause from the delay hook blocks the restart
        // instead.
        if (!retained && bedrock && viaFabricPlusBedrock$miningPause > 0) {
            return false;
        }

        // Computed before the call because a successful start clears completedTarget; when nothing
        // is retained this is false.
        boolean newTarget = retained && !position.equals(viaFabricPlusBedrock$completedTarget);
        viaFabricPlusBedrock$automaticStart = true;
        boolean started;
        // The finally resets the flag even if the start throws, so later starts still reset the
        // hold.
        try {
            started = original.call(mode, position, direction);
        } finally {
            viaFabricPlusBedrock$automaticStart = false;
        }
        // A successful start ends the hold.
        if (started) {
            viaFabricPlusBedrock$completedTarget = null;
            viaFabricPlusBedrock$miningDeadline = 0L;
        }

        // On Bedrock, a restart on the same target continues mining in the same call.
        return bedrock && started && isDestroying && !newTarget
                ? mode.continueDestroyBlock(position, direction)
                : started;
    }

    /**
     * Passes the value through unchanged and only records it for closeCompletedBedrockGesture.
     */
    @ModifyExpressionValue(
            method = "continueDestroyBlock",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/state/BlockState;getDestroyProgress(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)F"
            ),
            require = 1
    )
    private float captureBedrockMiningRate(float rate) {
        viaFabricPlusBedrock$miningRate = rate;

        return rate;
    }

    /**
     * Targets the fourth 1.0F literal in continueDestroyBlock. On Bedrock, progress such as
     * 0.999995 then counts as complete where 1.0F would not.
     */
    @ModifyConstant(
            method = "continueDestroyBlock",
            constant = @Constant(floatValue = 1.0F, ordinal = 3),
            require = 1
    )
    private float nativeBedrockCompletionThreshold(float javaThreshold) {
        return BedrockInputPermissions.isBedrockConnection() ? 0.99999F : javaThreshold;
    }

    /**
     * Targets the second int literal 5 in continueDestroyBlock and returns 0 on Bedrock, so the
     * hold or pause set here replaces that delay.
     */
    @ModifyConstant(
            method = "continueDestroyBlock",
            constant = @Constant(intValue = 5, ordinal = 1),
            require = 1
    )
    private int closeCompletedBedrockGesture(int javaDelay) {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            return javaDelay;
        }

        if (BedrockMiningInput.applies()) {
            // Instantly broken blocks allow the next start at once; others wait 250 ms.
            viaFabricPlusBedrock$completedTarget = destroyBlockPos.immutable();
            viaFabricPlusBedrock$miningDeadline = System.nanoTime()
                    + (viaFabricPlusBedrock$miningRate >= 0.99999F ? 0L : 250_000_000L);
            // The tick pause is cleared because the deadline alone governs restarts while the
            // input applies.
            viaFabricPlusBedrock$miningPause = 0;
        } else {
            // Two ticks, counted down in tick, before beginBedrockContinuation allows a restart.
            viaFabricPlusBedrock$miningPause = 2;
        }

        return 0;
    }
}

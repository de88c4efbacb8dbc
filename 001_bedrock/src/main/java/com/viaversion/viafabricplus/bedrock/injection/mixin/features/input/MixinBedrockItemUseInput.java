/*
 * Wraps Minecraft's use-key handling so BedrockItemUse drives use timing and targets. Each
 * handleKeybinds starts by clearing a fresh-press flag, and consumeClick sets it when the use key
 * hands out a click. startUseItem reads and clears the flag at its head, tells BedrockItemUse
 * whether this is a fresh press, and shares a frame-repeat flag with the later block-use wrap.
 * Inside startUseItem the hit type, the block use and the air use each go through BedrockItemUse,
 * and attempted() runs on return.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;
import com.viaversion.viafabricplus.bedrock.input.BedrockItemUse;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the use key's presses and repeats through the Bedrock item and block use rules.
 */
@Mixin(Minecraft.class)
public abstract class MixinBedrockItemUseInput {

    /**
     * Set when the use key's click queue hands out a press, so the next startUseItem begins as a
     * fresh press.
     */
    @Unique
    private boolean bedrock$freshUse;

    /**
     * A press drained while an item is in use starts nothing, so it is dropped here.
     */
    @Inject(method = "handleKeybinds", at = @At("HEAD"))
    private void bedrock$dropDrainedUse(final CallbackInfo ci) {
        // Clearing at the head means the flag only carries from a consumeClick to a startUseItem
        // within the same handleKeybinds call.
        this.bedrock$freshUse = false;
    }

    @WrapOperation(method = "handleKeybinds", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/KeyMapping;consumeClick()Z"))
    private boolean bedrock$trackFreshUse(final KeyMapping key, final Operation<Boolean> original) {
        final boolean clicked = original.call(key);
        // Only the use key sets the flag. Every key's click result is still returned unchanged, so
        // vanilla's own handling is not altered.
        if (clicked && key == ((Minecraft) (Object) this).options.keyUse) this.bedrock$freshUse = true;
        return clicked;
    }

    /**
     * While an air or block use is active, the held-key repeat waits for the Bedrock use cadence
     * instead of the right-click delay.
     */
    @ModifyExpressionValue(method = "handleKeybinds", at = @At(value = "FIELD", target = "Lnet/minecraft/client/Minecraft;rightClickDelay:I", opcode = Opcodes.GETFIELD))
    private int bedrock$frameUseRepeat(final int delay) {
        if (!BedrockItemUse.repeatsFromFrames()) return delay;
        // Returning 0 lets the held-key repeat fire this tick. Otherwise the delay is forced to at
        // least 1, so a vanilla delay of 0 reads as 1 until frameReady reports true.
        return BedrockItemUse.frameReady() ? 0 : Math.max(1, delay);
    }

    /**
     * A call without a fresh press while repeats come from frames is a frame repeat; it is read
     * before begin, which may drop the use state off Bedrock.
     */
    @Inject(method = "startUseItem", at = @At("HEAD"))
    private void bedrock$beginUse(final CallbackInfo ci, @Share("frameRepeat") final LocalBooleanRef frameRepeat) {
        // The flag is consumed here, so a second startUseItem in the same tick is not taken as
        // fresh.
        final boolean fresh = this.bedrock$freshUse;
        this.bedrock$freshUse = false;
        // frameRepeat must be computed before begin(fresh), because begin may change what
        // repeatsFromFrames reports. @Share hands the value to bedrock$useOnBlock in the same
        // call.
        frameRepeat.set(!fresh && BedrockItemUse.repeatsFromFrames());
        BedrockItemUse.begin(fresh);
    }

    @ModifyExpressionValue(method = "startUseItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/HitResult;getType()Lnet/minecraft/world/phys/HitResult$Type;"))
    private HitResult.Type bedrock$useTarget(final HitResult.Type target, @Local final InteractionHand hand) {
        // BedrockItemUse may report a different hit type for this hand, which changes which branch
        // of startUseItem runs.
        return BedrockItemUse.hitType(target, hand);
    }

    /**
     * The order is fixed: blockHit picks the target, the original useItemOn runs with it, then
     * blockResult maps its result for the same hand before startUseItem sees it.
     */
    @WrapOperation(method = "startUseItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;useItemOn(Lnet/minecraft/client/player/LocalPlayer;Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/phys/BlockHitResult;)Lnet/minecraft/world/InteractionResult;"))
    private InteractionResult bedrock$useOnBlock(
        final MultiPlayerGameMode gameMode,
        final LocalPlayer player,
        final InteractionHand hand,
        final BlockHitResult hit,
        final Operation<InteractionResult> original,
        @Share("frameRepeat") final LocalBooleanRef frameRepeat
    ) {
        // A frame repeat may move the target along the placement line; a failed held block item
        // use falls through to the air use.
        return BedrockItemUse.blockResult(original.call(gameMode, player, hand, BedrockItemUse.blockHit(hit, frameRepeat.get())), hand);
    }

    @WrapOperation(method = "startUseItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;useItem(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResult;"))
    private InteractionResult bedrock$useInAir(final MultiPlayerGameMode gameMode, final Player player, final InteractionHand hand, final Operation<InteractionResult> original) {
        // A refused air use sends nothing and leaves the next hand to vanilla.
        if (!BedrockItemUse.beginAirUse(hand, player.getItemInHand(hand))) return InteractionResult.PASS;
        // Only an allowed air use reaches the original useItem. airResult runs after it for the
        // same hand, and the vanilla result is returned unchanged.
        final InteractionResult result = original.call(gameMode, player, hand);
        BedrockItemUse.airResult(hand);
        return result;
    }

    @Inject(method = "startUseItem", at = @At("RETURN"))
    private void bedrock$attemptedUse(final CallbackInfo ci) {
        // A RETURN injection covers every exit of startUseItem, so attempted() runs once per call
        // whether or not a use happened.
        BedrockItemUse.attempted();
    }
}

/*
 * Runs at the head of MultiPlayerGameMode.useItem, before any vanilla work, and hands
 * BedrockItemUse the hand and the stack currently in it.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.viaversion.viafabricplus.bedrock.input.BedrockItemUse;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class MixinHeldItemUse {

    /**
     * Opens the item-use prediction with the held stack as it is before the use, so the send wrap
     * in MixinHeldBlockUse can tell whether the use consumed it.
     */
    @Inject(method = "useItem", at = @At("HEAD"))
    private void beginLocalItemPrediction(final Player player, final InteractionHand hand, final CallbackInfoReturnable<InteractionResult> cir) {
        // Injecting at HEAD runs this on every useItem call, including ones vanilla then rejects
        // early, so the prediction opens before any vanilla outcome.
        BedrockItemUse.beginItemPrediction(hand, player.getItemInHand(hand));
    }
}

/*
 * Ties the client's block and item use in MultiPlayerGameMode to BedrockItemUse. useItemOn can be
 * vetoed at its head with FAIL before any vanilla work. performUseItemOn is bracketed by
 * beginPrediction at its head and predicted at its return, and its secondary-use check can be
 * forced true. The sequence number of each use packet sent during startPrediction is reported
 * before the packet goes out.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.input.BedrockItemUse;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class MixinHeldBlockUse {

    @WrapOperation(
        method = "performUseItemOn",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;isSecondaryUseActive()Z")
    )
    private boolean suppressBlockInteraction(LocalPlayer player, Operation<Boolean> original) {
        // When suppression applies, the check reports secondary use and the original
        // isSecondaryUseActive is not even called. This makes the vanilla code treat the player as
        // sneaking, which skips the block's own interaction.
        return BedrockItemUse.suppressInteraction() || original.call(player);
    }

    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void restrictSnappedTargets(
        LocalPlayer player,
        InteractionHand hand,
        BlockHitResult hit,
        CallbackInfoReturnable<InteractionResult> cir
    ) {
        // The target is checked with its position and the state the client currently sees there. A
        // rejected target returns FAIL without running the vanilla body.
        if (!BedrockItemUse.allows(hit.getBlockPos(), player.level().getBlockState(hit.getBlockPos()))) {
            cir.setReturnValue(InteractionResult.FAIL);
        }
    }

    @Inject(method = "performUseItemOn", at = @At("HEAD"))
    private void beginLocalPrediction(
        LocalPlayer player,
        InteractionHand hand,
        BlockHitResult hit,
        CallbackInfoReturnable<InteractionResult> cir
    ) {
        // Hands the hit to tracking before the vanilla body runs, so the later hooks in this use
        // relate to this target.
        BedrockItemUse.beginPrediction(hit);
    }

    @Inject(method = "performUseItemOn", at = @At("RETURN"))
    private void retainLocalResult(
        LocalPlayer player,
        InteractionHand hand,
        BlockHitResult hit,
        CallbackInfoReturnable<InteractionResult> cir
    ) {
        // Only whether the result consumed the action is reported, not the result itself.
        BedrockItemUse.predicted(cir.getReturnValue().consumesAction());
    }

    @WrapOperation(
        method = "startPrediction",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientPacketListener;send(Lnet/minecraft/network/protocol/Packet;)V")
    )
    private void sendLocalItemPrediction(ClientPacketListener connection, Packet<?> packet, Operation<Void> original) {
        // A block-use packet reports only its sequence, while an item-use packet also reports its
        // hand. Any other packet passes through without a report.
        if (packet instanceof ServerboundUseItemOnPacket blockUse) BedrockItemUse.sendPrediction(blockUse.sequence());
        else if (packet instanceof ServerboundUseItemPacket itemUse) BedrockItemUse.sendItemPrediction(itemUse.sequence(), itemUse.hand());
        // The original send always runs, after the report, so tracking records the sequence before
        // the packet leaves.
        original.call(connection, packet);
    }
}

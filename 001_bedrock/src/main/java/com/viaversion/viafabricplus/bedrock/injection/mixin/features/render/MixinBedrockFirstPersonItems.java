/*
 * Hooks ItemInHandRenderer in four places. The whole submitHandsWithItems call runs inside
 * BedrockPlayerSkins.submitFirstPerson, and once vanilla's hands are done, the native first-person
 * actor is submitted in the same frame. While vanilla runs, the arm hook and the per-hand item
 * hook ask BedrockPlayerSkins whether the actor covers them and skip their vanilla calls if so.
 * Every sway rotation is also passed through BedrockPlayerSkins.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the first-person hands inside the Bedrock first-person frame: the hand renderers read its
 * arm visibility, the native actor and its attachables are submitted with the hands, and the Java
 * arm, the Java items they replace and the Java sway give way to them.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class MixinBedrockFirstPersonItems {

    @WrapMethod(method = "submitHandsWithItems")
    private void bedrock$firstPersonFrame(
        final float partialTick,
        final PoseStack poseStack,
        final SubmitNodeCollector collector,
        final LocalPlayer player,
        final AvatarRenderState avatar,
        final FirstPersonHandsAndItemsRenderState state,
        final int packedLight,
        final Operation<Void> original
    ) {
        // Vanilla's hands are submitted first, so the arm and item checks below are asked during
        // that call, before submitFirstPersonActor runs. The actor then uses the same pose stack,
        // collector and light as the hands.
        BedrockPlayerSkins.submitFirstPerson(partialTick, avatar, state, () -> {
            original.call(partialTick, poseStack, collector, player, avatar, state, packedLight);
            BedrockPlayerSkins.submitFirstPersonActor(poseStack, collector, packedLight);
        });
    }

    /**
     * Each sway call passes its pitch flag and the vanilla angle, and the angle that
     * BedrockPlayerSkins returns is the one applied.
     */
    @ModifyReturnValue(method = "swayRotation", at = @At("RETURN"))
    private float bedrock$cameraSway(final float original, final boolean pitch) {
        return BedrockPlayerSkins.firstPersonRotation(pitch, original);
    }

    /**
     * The native actor carries the arms itself.
     */
    @Inject(method = "submitPlayerArm", at = @At("HEAD"), cancellable = true)
    private void bedrock$nativeArm(final CallbackInfo ci) {
        // Cancelling at the head skips the whole vanilla arm submission for this call.
        if (BedrockPlayerSkins.firstPersonActorSubmitted()) ci.cancel();
    }

    /**
     * Only the item submit inside submitArmWithItem is skipped, and only for the hand
     * BedrockPlayerSkins reports. The rest of that method's arm transform and drawing still runs.
     */
    @WrapWithCondition(method = "submitArmWithItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;submitItem(Lnet/minecraft/client/player/LocalPlayer;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;I)V"))
    private boolean bedrock$nativeItem(
        final ItemInHandRenderer renderer,
        final LocalPlayer player,
        final ItemStack stack,
        final HumanoidArm arm,
        final PoseStack poseStack,
        final SubmitNodeCollector collector,
        final int packedLight,
        @Local(argsOnly = true) final InteractionHand hand
    ) {
        return !BedrockPlayerSkins.firstPersonItemSubmitted(hand);
    }
}

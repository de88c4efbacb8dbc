/*
 * Narrows the candidate predicates of the local player's two entity raycasts and replaces block
 * hits in filterHitResult. Both predicate hooks build a segment from the camera eye along a look
 * vector scaled by entity reach. Each passes that segment, with the vanilla CAN_BE_PICKED
 * predicate, to BedrockActorPicking.filter. The block-hit hook acts only for a native camera when
 * the attack payload channel can be sent.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPicking;
import com.viaversion.viafabricplus.bedrock.render.NativeActorAttackPayload;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Filters entity pick candidates and block hits through native actor picking.
 */
@Mixin(LocalPlayer.class)
public abstract class MixinNativeActorPickingLocalPlayer {

    /**
     * Uses the head look angle and the player's entity interaction range. An eye at (0, 64, 0)
     * looking along +Z with reach 3 gives an end point of (0, 64, 3).
     */
    @ModifyExpressionValue(method = "raycastHitResult", at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/EntitySelector;CAN_BE_PICKED:Ljava/util/function/Predicate;"))
    private Predicate<Entity> nativeAttackRangeTargets(Predicate<Entity> original, float partialTick, Entity camera) {
        Vec3 start = camera.getEyePosition(partialTick);
        double reach = ((LocalPlayer) (Object) this).entityInteractionRange();
        return BedrockActorPicking.filter(original, camera, start, start.add(camera.getHeadLookAngle().scale(reach)));
    }

    /**
     * Uses getViewVector, which the entity mixin replaces for native cameras, and the entity reach
     * rather than the block reach.
     */
    @ModifyExpressionValue(method = "pick", at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/EntitySelector;CAN_BE_PICKED:Ljava/util/function/Predicate;"))
    private static Predicate<Entity> nativeInteractionTargets(
        Predicate<Entity> original,
        Entity camera,
        double blockReach,
        double entityReach,
        float partialTick
    ) {
        Vec3 start = camera.getEyePosition(partialTick);
        return BedrockActorPicking.filter(original, camera, start, start.add(camera.getViewVector(partialTick).scale(entityReach)));
    }

    /**
     * On a match, the filtered block hit is returned and vanilla filtering is skipped. All other
     * hits fall through to vanilla.
     */
    @Inject(method = "filterHitResult", at = @At("HEAD"), cancellable = true)
    private static void nativeBlockCenterRange(HitResult hit, Vec3 eye, double reach, CallbackInfoReturnable<HitResult> cir) {
        // Only applies to block hits with a native camera when the native attack payload can be sent.
        Entity camera = Minecraft.getInstance().getCameraEntity();
        // The type check accompanies instanceof because a BlockHitResult can also carry type MISS.
        if (camera != null
            && BedrockActorPicking.nativeCamera(camera)
            && ClientPlayNetworking.canSend(NativeActorAttackPayload.TYPE)
            && hit instanceof BlockHitResult
            && hit.getType() == HitResult.Type.BLOCK
        ) {
            cir.setReturnValue(BedrockActorPicking.filterBlockHit(hit, eye, reach));
        }
    }

}

/*
 * Changes the main camera's field of view for Bedrock connections and for Bedrock's default death
 * camera. A tick hook advances the death counter in BedrockCameraPosition. Inside calculateFov,
 * that class's defaultDeathActive and deathFieldOfView results stand in for vanilla's death and
 * fluid adjustment. During tickFov, BedrockPlayerFov computes the player's modifier from movement
 * state, and the Mth.clamp call on it is bypassed. The value calculateFov returns is then clamped
 * and passed to BedrockCameraFov.project with the shadowed fov field. Reference checks against the
 * main camera leave every other Camera instance on vanilla behaviour.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemMetadata;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraFov;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;
import com.viaversion.viafabricplus.bedrock.camera.BedrockPlayerFov;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class MixinBedrockCameraFov {
    /**
     * Camera's own fov field, given to BedrockCameraFov.project as its second argument after the
     * projection is computed.
     */
    @Shadow private float fov;
    /**
     * When true, the 5..130 degree clamp in serverProjection is skipped.
     */
    @Shadow private boolean isPanoramicMode;

    // Advances the death counter once per tick of the main camera.
    @Inject(method = "tick", at = @At("HEAD"))
    private void advanceNativeDeathCounter(final CallbackInfo ci) {
        // Compared by reference, so a Camera other than the game renderer's main one never
        // advances the shared counter.
        if (this == Minecraft.getInstance().gameRenderer.mainCamera()) {
            BedrockCameraPosition.tickDeath();
        }
    }

    // While Bedrock's default death camera is active, the main camera uses its death field of view
    // instead of Java's death/fluid adjustment.
    @WrapOperation(method = "calculateFov", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;modifyFovBasedOnDeathOrFluid(FF)F"))
    private float nativeDeathProjection(final Camera camera, final float partialTick, final float fov, final Operation<Float> original) {
        // A non-main camera, or an inactive death camera, falls back to vanilla's adjustment with
        // the original arguments.
        if (camera != Minecraft.getInstance().gameRenderer.mainCamera() || !BedrockCameraPosition.defaultDeathActive()) {
            return original.call(camera, partialTick, fov);
        }
        final Options options = Minecraft.getInstance().options;
        // The partial tick, the incoming fov and the user's FOV effect scale as a float go to
        // deathFieldOfView, and its result replaces vanilla's adjusted value.
        return BedrockCameraPosition.deathFieldOfView(partialTick, fov, options.fovEffectScale().get().floatValue());
    }

    /**
     * On Bedrock connections, replaces Java's player FOV modifier with the Bedrock movement modifier
     * and applies the local FOV effect scale to it, except while scoping.
     */
    @WrapOperation(method = "tickFov", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/AbstractClientPlayer;getFieldOfViewModifier(ZF)F"))
    private float nativePlayerModifier(
            final AbstractClientPlayer player,
            final boolean multiplyingBySpeedStat,
            final float fovEffectScale,
            final Operation<Float> original
    ) {
        // Off Bedrock, vanilla's modifier is returned untouched.
        if (!BedrockInputPermissions.isBedrockConnection()) {
            return original.call(player, multiplyingBySpeedStat, fovEffectScale);
        }

        final MobEffectInstance slowness = player.getEffect(MobEffects.SLOWNESS);
        final ItemStack useItem = player.getUseItem();
        // The bow check prefers the visual item identifier kept in the item's custom data; when
        // that is null, the real item type decides, so an item displayed as a bow also counts.
        final String visualItem = BedrockItemMetadata.get(useItem.get(DataComponents.CUSTOM_DATA)).identifier();
        final boolean runningBow = player.isUsingItem() && (visualItem == null ? useItem.is(Items.BOW) : "minecraft:bow".equals(visualItem));
        // Scoping needs all three at once: the player is using an item, the speed-stat flag is
        // set, and isScoping is true.
        final boolean scoping = player.isUsingItem() && multiplyingBySpeedStat && player.isScoping();
        // Inputs, in order: FOV effects on (scale above zero), flying, movement speed attribute,
        // walking speed ability, slowness amplifier or -1 without slowness, swim multiplier,
        // running bow, ticks using the item, scoping.
        final float baseModifier = BedrockPlayerFov.modifier(
                fovEffectScale > 0.0F,
                player.getAbilities().flying,
                (float) player.getAttributeValue(Attributes.MOVEMENT_SPEED),
                player.getAbilities().getWalkingSpeed(),
                slowness == null ? -1 : slowness.getAmplifier(),
                BedrockMovementEffects.swimSpeedMultiplier(player.getId(), player.isSwimming()),
                runningBow,
                player.getTicksUsingItem(),
                scoping
        );
        // Otherwise only the deviation from 1 is scaled: a base of 1.2 at scale 0.5 gives 1 + 0.5
        // × 0.2 = 1.1, and scale 0 gives 1.0.
        if (scoping || fovEffectScale == 1.0F) {
            return baseModifier;
        }
        return 1.0F + fovEffectScale * (baseModifier - 1.0F);
    }

    /**
     * On Bedrock connections the modifier passes through this clamp unchanged; other connections
     * keep the original bounds.
     */
    @WrapOperation(method = "tickFov", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;clamp(FFF)F"))
    private float retainNativeModifierHistory(final float modifier, final float minimum, final float maximum, final Operation<Float> original) {
        return BedrockInputPermissions.isBedrockConnection() ? modifier : original.call(modifier, minimum, maximum);
    }

    // On Bedrock connections the main camera's projection is clamped to 5..130 degrees (except in
    // panoramic mode) before the server FOV is applied.
    @ModifyReturnValue(method = "calculateFov", at = @At("RETURN"))
    private float serverProjection(final float normalProjection) {
        // Non-main cameras skip both the clamp and project.
        if (this != Minecraft.getInstance().gameRenderer.mainCamera()) {
            return normalProjection;
        }

        final float withoutAuthoredLimit = BedrockInputPermissions.isBedrockConnection() && !isPanoramicMode
                ? Math.clamp(normalProjection, 5.0F, 130.0F)
                : normalProjection;
        // The result of project becomes calculateFov's return value.
        return BedrockCameraFov.project(withoutAuthoredLimit, fov);
    }
}

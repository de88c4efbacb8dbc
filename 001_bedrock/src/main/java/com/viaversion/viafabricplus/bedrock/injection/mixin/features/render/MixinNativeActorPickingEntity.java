/*
 * Five Entity queries are overridden at their start whenever BedrockActorPicking has a native
 * answer. The view and head look vectors are replaced for entities with a native camera. Bounds
 * come from the picking helper. Root vehicle and pick-from-inside are delegated to an owner
 * entity. When a check is false or a helper returns null, the vanilla method runs unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorPicking;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes entity view, bounds and vehicle queries through native actor picking.
 */
@Mixin(Entity.class)
public abstract class MixinNativeActorPickingEntity {

    /**
     * Uses the partial-tick interpolated pitch and yaw, matching the vanilla method's partialTick
     * argument.
     */
    @Inject(method = "getViewVector", at = @At("HEAD"), cancellable = true)
    private void nativeViewVector(float partialTick, CallbackInfoReturnable<Vec3> cir) {
        Entity entity = (Entity) (Object) this;
        if (BedrockActorPicking.nativeCamera(entity)) {
            cir.setReturnValue(BedrockActorPicking.viewDirection(entity.getViewXRot(partialTick), entity.getViewYRot(partialTick)));
        }
    }

    /**
     * Uses the current pitch with head yaw rather than view yaw, and no interpolation.
     */
    @Inject(method = "getHeadLookAngle", at = @At("HEAD"), cancellable = true)
    private void nativeHeadLookAngle(CallbackInfoReturnable<Vec3> cir) {
        Entity entity = (Entity) (Object) this;
        if (BedrockActorPicking.nativeCamera(entity)) {
            cir.setReturnValue(BedrockActorPicking.viewDirection(entity.getXRot(), entity.getYHeadRot()));
        }
    }

    /**
     * A null result means the entity has no native picking bounds.
     */
    @Inject(method = "getBoundingBox", at = @At("HEAD"), cancellable = true)
    private void nativePickingBounds(CallbackInfoReturnable<AABB> cir) {
        AABB bounds = BedrockActorPicking.bounds((Entity) (Object) this);
        if (bounds != null) {
            cir.setReturnValue(bounds);
        }
    }

    /**
     * An entity with an owner reports the owner's whole vehicle chain as its root.
     */
    @Inject(method = "getRootVehicle", at = @At("HEAD"), cancellable = true)
    private void nativePickingVehicle(CallbackInfoReturnable<Entity> cir) {
        Entity owner = BedrockActorPicking.owner((Entity) (Object) this);
        if (owner != null) {
            cir.setReturnValue(owner.getRootVehicle());
        }
    }

    /**
     * The owner's answer is taken in place of this entity's own.
     */
    @Inject(method = "canBePickedFromInside", at = @At("HEAD"), cancellable = true)
    private void nativePickingInside(CallbackInfoReturnable<Boolean> cir) {
        Entity owner = BedrockActorPicking.owner((Entity) (Object) this);
        if (owner != null) {
            cir.setReturnValue(owner.canBePickedFromInside());
        }
    }

}

/*
 * Hooks three steps of ClientLevel ticking into BedrockPhysicalReplay. preparePhysics runs once at
 * the head of tickEntities, before any entity ticks. Every non-passenger tick and every passenger
 * tick is then wrapped, so the replay receives the level, the entities and a callback that runs
 * the vanilla tick.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The level's entity ticks are the physics steps the replay records: the frame is prepared
 * before any entity ticks, then each root and passenger tick goes through the replay.
 */
@Mixin(ClientLevel.class)
public abstract class MixinClientLevelPhysicsReplay {

    @Inject(method = "tickEntities", at = @At("HEAD"))
    private void preparePhysicalFrame(final CallbackInfo ci) {
        BedrockPhysicalReplay.preparePhysics((ClientLevel) (Object) this);
    }

    @WrapMethod(method = "tickNonPassenger")
    private void retainPhysicalRootTick(final Entity entity, final Operation<Void> original) {
        // The vanilla tick happens only if rootTick invokes the callback, so the replay controls
        // whether and when the root entity ticks.
        BedrockPhysicalReplay.rootTick((ClientLevel) (Object) this, entity, () -> original.call(entity));
    }

    @WrapMethod(method = "tickPassenger")
    private void retainPhysicalPassengerTick(final Entity vehicle, final Entity passenger, final Operation<Void> original) {
        // The vehicle is passed alongside the passenger, and the callback forwards both unchanged
        // to the vanilla method.
        BedrockPhysicalReplay.passengerTick((ClientLevel) (Object) this, vehicle, passenger, () -> original.call(vehicle, passenger));
    }
}

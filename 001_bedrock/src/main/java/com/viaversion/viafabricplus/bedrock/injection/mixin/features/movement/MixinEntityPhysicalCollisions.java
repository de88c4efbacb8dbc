/*
 * Five hooks on Entity's collision code, each deferring to PhysicalCollisions. collide is wrapped
 * whole; collectColliders and collideWithShapes can be cancelled with a substituted result. The
 * axis order in collideWithShapes can be replaced, and the zero-movement shortcut in collide can
 * be switched off. Each hook leaves vanilla in charge when PhysicalCollisions returns null or
 * hands the value back.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.google.common.collect.ImmutableList;
import com.llamalad7.mixinextras.expression.Definition;
import com.llamalad7.mixinextras.expression.Expression;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalCollisions;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes an actor's collision through the recorded collision cache while a recorded or replayed
 * step moves it. Outside such a move every hook keeps the vanilla result.
 */
@Mixin(Entity.class)
public abstract class MixinEntityPhysicalCollisions {

    @WrapMethod(method = "collide")
    private Vec3 retainRecordedCollisions(final Vec3 movement, final Operation<Vec3> original) {
        // The lambda runs vanilla collide with whatever movement PhysicalCollisions passes to it,
        // which need not be the movement this call received.
        return PhysicalCollisions.collide((Entity) (Object) this, movement, requested -> original.call(requested));
    }

    /**
     * Every collider query of the move, including the step-up one, is answered from the cache,
     * which covers the step height and also holds the entity colliders.
     */
    @Inject(method = "collectColliders", at = @At("HEAD"), cancellable = true)
    private static void collectRecordedColliders(final Entity entity, final Level level, final List<VoxelShape> entityColliders, final AABB box, final CallbackInfoReturnable<List<VoxelShape>> cir) {
        // The entity, box and entityColliders arguments are not consulted. While collect returns a
        // list, that list answers the query whatever box was asked about.
        final List<VoxelShape> recorded = PhysicalCollisions.collect(level);
        if (recorded != null) cir.setReturnValue(recorded);
    }

    /**
     * A body overlapping a collider within the depenetration step is pushed out by contact
     * recovery instead of being clipped.
     */
    @Inject(method = "collideWithShapes", at = @At("HEAD"), cancellable = true)
    private static void recoverNativeContacts(final Vec3 movement, final AABB box, final List<VoxelShape> shapes, final CallbackInfoReturnable<Vec3> cir) {
        // A non-null result replaces vanilla's whole axis-by-axis clipping for this call. A null
        // lets vanilla clip the movement against the same shapes.
        final Vec3 recovered = PhysicalCollisions.recover(movement, box, shapes);
        if (recovered != null) cir.setReturnValue(recovered);
    }

    @ModifyExpressionValue(
            method = "collideWithShapes",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/Direction;axisStepOrder(Lnet/minecraft/world/phys/Vec3;)Lcom/google/common/collect/ImmutableList;")
    )
    private static ImmutableList<Direction.Axis> useNativeAxisOrder(final ImmutableList<Direction.Axis> order) {
        // Vanilla derives the order from the movement. A different order changes which axis is
        // clipped first, and so where a diagonal move against a corner stops.
        return PhysicalCollisions.axisOrder(order);
    }

    /**
     * A zero request skips collision in vanilla; a native move still collides it, so an overlap
     * can be recovered while standing still.
     */
    @ModifyExpressionValue(method = "collide", at = @At("MIXINEXTRAS:EXPRESSION"))
    @Definition(id = "lengthSqr", method = "Lnet/minecraft/world/phys/Vec3;lengthSqr()D")
    @Expression("?.lengthSqr() == 0.0")
    private boolean processNativeZeroRequests(final boolean zero) {
        // A true zero check stays true only when zero requests are not processed. With
        // processesZeroRequests true the check reads false, and collide goes on to collide a zero
        // vector. A non-zero request reads false either way and is unaffected.
        return zero && !PhysicalCollisions.processesZeroRequests();
    }
}

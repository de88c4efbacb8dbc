/*
 * Wraps Level.getGameTime so that a time recorded in PhysicalReplayContext for this level replaces
 * the live value.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A replayed step sees the game time it was recorded at.
 */
@Mixin(Level.class)
public abstract class MixinPhysicalReplayWorldState {

    @ModifyReturnValue(method = "getGameTime", at = @At("RETURN"))
    private long useRecordedGameTime(final long live) {
        // A null Long means nothing is recorded for this level, so the live value passes through.
        // Unboxing happens only on the non-null branch.
        final Long recorded = PhysicalReplayContext.gameTime((Level) (Object) this);
        return recorded != null ? recorded : live;
    }
}

/*
 * Routes every result of MultiPlayerGameMode.getPlayerMode through PhysicalReplayContext.gameMode,
 * which receives the live mode and returns the mode callers see.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * During physics replay, the local game mode may come from the recording.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class MixinGameModePhysicsReplay {

    /**
     * The hook sits at the return, so the vanilla lookup always runs first and its value is passed
     * in as the fallback.
     */
    @ModifyReturnValue(method = "getPlayerMode", at = @At("RETURN"))
    private GameType useRecordedLocalMode(final GameType live) {
        return PhysicalReplayContext.gameMode(live);
    }
}

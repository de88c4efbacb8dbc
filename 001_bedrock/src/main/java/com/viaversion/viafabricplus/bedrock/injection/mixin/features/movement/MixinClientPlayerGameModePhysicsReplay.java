/*
 * Routes every gameMode() result of a client player through PhysicalReplayContext, which receives
 * the player and the live mode and decides the value returned.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AbstractClientPlayer.class)
public abstract class MixinClientPlayerGameModePhysicsReplay {
    /**
     * Applied at each return, so every caller of gameMode on this player gets the context's
     * result.
     */
    @ModifyReturnValue(method = "gameMode", at = @At("RETURN"))
    private GameType useRecordedPlayerMode(GameType live) {
        return PhysicalReplayContext.gameMode((AbstractClientPlayer) (Object) this, live);
    }
}

/*
 * Passes the vanilla hasWaypoints result through BedrockLocatorBar.hasWaypoints, which gets the
 * Java answer as its argument and returns the value the HUD actually sees.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.hud.BedrockLocatorBar;

import net.minecraft.client.waypoints.ClientWaypointManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The HUD picks the locator bar when the waypoint manager has waypoints; a Bedrock snapshot
 * decides that instead while one is present.
 */
@Mixin(ClientWaypointManager.class)
public abstract class MixinBedrockLocatorWaypoints {

    /**
     * The injection is at the return, so the vanilla check always runs and its result is always
     * offered to the Bedrock side.
     */
    @ModifyReturnValue(method = "hasWaypoints", at = @At("RETURN"))
    private boolean bedrock$nativeWaypoints(final boolean javaWaypoints) {
        return BedrockLocatorBar.hasWaypoints(javaWaypoints);
    }
}

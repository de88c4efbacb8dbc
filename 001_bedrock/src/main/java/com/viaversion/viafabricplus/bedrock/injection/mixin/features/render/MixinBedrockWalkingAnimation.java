/*
 * Gives every Player its own BedrockWalkingAnimation, exposed through
 * BedrockWalkingAnimation.Provider. At the end of each tick it advances that animation once, using
 * the tick's horizontal distance and the on-ground flag.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockWalkingAnimation;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Each player carries its Bedrock walked distance and view bob, advanced at the end of its tick
 * by the horizontal step of that tick.
 */
@Mixin(Player.class)
public abstract class MixinBedrockWalkingAnimation implements BedrockWalkingAnimation.Provider {

    @Unique
    private final BedrockWalkingAnimation bedrock$walkingAnimation = new BedrockWalkingAnimation();

    @Override
    public BedrockWalkingAnimation bedrockWalkingAnimation() {
        return bedrock$walkingAnimation;
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void bedrock$tickWalkingAnimation(final CallbackInfo ci) {
        final Player player = (Player) (Object) this;
        // The previous position was stored when this tick began.
        bedrock$walkingAnimation.tick(Math.hypot(player.getX() - player.xo, player.getZ() - player.zo), player.onGround());
    }
}

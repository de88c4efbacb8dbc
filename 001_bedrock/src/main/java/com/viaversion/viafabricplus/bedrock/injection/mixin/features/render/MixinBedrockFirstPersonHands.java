/*
 * Routes getPlayerRenderer through BedrockPlayerSkins, so the first-person arms are drawn by a
 * player's installed Bedrock skin renderer when one exists.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The first-person arms are drawn by the player renderer the dispatcher hands out for the player;
 * an installed Bedrock skin's renderer draws them through its own hand methods.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class MixinBedrockFirstPersonHands {

    @ModifyReturnValue(method = "getPlayerRenderer", at = @At("RETURN"))
    private AvatarRenderer<?> bedrock$skinHandRenderer(final AvatarRenderer<?> original, final Avatar avatar) {
        // This is the same UUID lookup the entity renderer hook uses. A null means no installed
        // skin, and the vanilla renderer is returned.
        final AvatarRenderer<?> skin = BedrockPlayerSkins.renderer(avatar.getUUID());
        return skin == null ? original : skin;
    }
}

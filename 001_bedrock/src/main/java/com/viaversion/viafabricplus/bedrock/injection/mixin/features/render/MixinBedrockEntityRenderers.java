/*
 * Hooks EntityRenderDispatcher at three points. After each resource reload, it builds a fresh
 * BedrockWorldActorRenderer and hands the renderer context to BedrockPlayerSkins and
 * NativeUiActorPortraits. The lookup by entity returns a player's installed skin renderer for
 * avatars, or the world actor renderer when that renderer accepts the entity. The lookup by render
 * state maps each state type back to the renderer that produced it, so a frame's extraction and
 * submission use the same renderer.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorRenderer;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;
import com.viaversion.viafabricplus.bedrock.render.BedrockWorldActorRenderer;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiActorPortraits;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Swaps in the Bedrock renderers: a player's installed skin renderer, and the renderer drawing
 * entities from the accepted Bedrock packs. Both are chosen again for the render state when it is
 * submitted, as is the GUI actor renderer for the portraits it extracted.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class MixinBedrockEntityRenderers {

    /**
     * This is null until the first reload finishes, and every later reload replaces it.
     */
    @Unique
    private BedrockWorldActorRenderer bedrock$worldActors;

    /**
     * Built from the same context as the vanilla renderers. The previous renderer releases its
     * textures first.
     */
    @Inject(method = "onResourceManagerReload", at = @At("RETURN"))
    private void bedrock$createNativeRenderers(final ResourceManager resources, final CallbackInfo ci, @Local final EntityRendererProvider.Context context) {
        if (bedrock$worldActors != null) bedrock$worldActors.clear();
        bedrock$worldActors = new BedrockWorldActorRenderer(context);
        // The skin and portrait code receive the same context as the world renderer, on every
        // reload.
        BedrockPlayerSkins.rendererContext(context);
        NativeUiActorPortraits.rendererContext(context);
    }

    @SuppressWarnings("unchecked")
    @ModifyReturnValue(
        method = "getRenderer(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/client/renderer/entity/EntityRenderer;",
        at = @At("RETURN")
    )
    private EntityRenderer<?, ?> bedrock$entityRenderer(final EntityRenderer<?, ?> original, final Entity entity) {
        // Avatars are decided by their UUID alone, and without an installed skin they keep the
        // vanilla renderer, never the world actor renderer. Other entities go to the world actor
        // renderer only when a vanilla renderer exists and the world renderer has been built. The
        // vanilla renderer is passed into prepare.
        if (entity instanceof final Avatar avatar) {
            final AvatarRenderer<?> skin = BedrockPlayerSkins.renderer(avatar.getUUID());
            return skin == null ? original : skin;
        }
        // prepare() decides whether the Bedrock renderer draws the entity this frame.
        return original != null && bedrock$worldActors != null
            && bedrock$worldActors.prepare(entity, (EntityRenderer<Entity, ?>) original) ? bedrock$worldActors : original;
    }

    /**
     * The state types are checked in order: world actor, GUI portrait, then avatar. Any other
     * state keeps the original renderer.
     */
    @ModifyReturnValue(
        method = "getRenderer(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;)Lnet/minecraft/client/renderer/entity/EntityRenderer;",
        at = @At("RETURN")
    )
    private EntityRenderer<?, ?> bedrock$stateRenderer(final EntityRenderer<?, ?> original, final EntityRenderState state) {
        // A state created by a Bedrock renderer always returns to that renderer, whatever vanilla
        // found.
        if (state instanceof BedrockWorldActorRenderer.State) return bedrock$worldActors;
        if (state instanceof BedrockGuiActorRenderer.State) return NativeUiActorPortraits.renderer();
        // Unlike the entity lookup, this one uses the skin and age stored on the state, not a
        // UUID.
        if (state instanceof final AvatarRenderState avatar) {
            // Also advances the animated skin textures of the frame.
            final AvatarRenderer<?> skin = BedrockPlayerSkins.renderer(avatar.skin, avatar.ageInTicks);
            return skin == null ? original : skin;
        }
        return original;
    }
}

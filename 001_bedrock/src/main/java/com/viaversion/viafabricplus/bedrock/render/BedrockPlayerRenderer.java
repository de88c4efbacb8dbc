/*
 * Renders players with Bedrock persona surfaces and a costume layer on top of the vanilla avatar
 * renderer. The body uses a cached native cutout material for visible, opaque, non-spectator
 * players and is dropped entirely when the server hides it. First-person hands ask
 * BedrockPlayerSkins which of arm and sleeve to show, submit the arm with the native material, and
 * then let every persona layer add its own hand. The render offset is raised while crouching
 * whenever a Bedrock pose or visibility is in play.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

final class BedrockPlayerRenderer extends AvatarRenderer<AbstractClientPlayer> {
    /**
     * Render types are cached per texture and nether-lighting flag, so a lighting change makes a
     * new entry instead of reusing a stale one.
     */
    private final Map<MaterialKey, RenderType> nativeMaterials = new HashMap<>();
    /**
     * The persona layers are kept here as well as registered, so the hand paths can reach them.
     */
    private final List<BedrockPersonaLayer> personaLayers = new ArrayList<>();

    BedrockPlayerRenderer(
        EntityRendererProvider.Context context,
        PlayerModel model,
        boolean slim,
        List<Surface> surfaces
    ) {
        super(context, slim);
        // The caller's model replaces the one the superclass built, so the layers and hand code
        // pose this instance.
        this.model = model;
        // Persona layers are added in surface order, before the costume layer, which therefore
        // draws last.
        for (Surface surface : surfaces) {
            BedrockPersonaLayer layer = new BedrockPersonaLayer(this, surface.model(), surface.texture());
            personaLayers.add(layer);
            addLayer(layer);
        }
        addLayer(new BedrockPlayerCostumeLayer(this));
    }

    @Override
    protected RenderType getRenderType(
        AvatarRenderState state,
        boolean visible,
        boolean translucent,
        boolean glowing
    ) {
        if (!BedrockPlayerSkins.serverBodyVisible(state)) {
            // A null render type skips the base body while the layers still run.
            return null;
        }
        if (usesNativeMaterial(state, visible, translucent)) {
            return BedrockActorRenderTypes.forPlayer(nativeMaterial(getTextureLocation(state)));
        }
        return super.getRenderType(state, visible, translucent, glowing);
    }

    static boolean usesNativeMaterial(AvatarRenderState state, boolean visible, boolean translucent) {
        // Only a visible, opaque, non-spectator player gets the native material; the other cases
        // keep the vanilla type, e.g. for translucency.
        return visible && !translucent && !state.isSpectator;
    }

    @Override
    public Vec3 getRenderOffset(AvatarRenderState state) {
        Vec3 offset = super.getRenderOffset(state);
        // A Bedrock-posed crouching player is lifted by 2/16 of its scale, e.g. 0.125 blocks at
        // scale 1.0.
        return state.isCrouching
            && state instanceof com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAnimationState native_
            && (!native_.bedrockAnimationPose().isEmpty() || native_.bedrockBodyVisibility().specified())
            ? offset.add(0.0, state.scale * 2.0 / 16.0, 0.0)
            : offset;
    }

    public void renderRightHand(
        PoseStack poseStack,
        SubmitNodeCollector collector,
        int packedLight,
        Identifier skinTexture,
        boolean hasSleeve
    ) {
        submitHand(poseStack, collector, packedLight, skinTexture, true, hasSleeve);
    }

    public void renderLeftHand(
        PoseStack poseStack,
        SubmitNodeCollector collector,
        int packedLight,
        Identifier skinTexture,
        boolean hasSleeve
    ) {
        submitHand(poseStack, collector, packedLight, skinTexture, false, hasSleeve);
    }

    private void submitHand(
        PoseStack poseStack,
        SubmitNodeCollector collector,
        int packedLight,
        Identifier skinTexture,
        boolean right,
        boolean hasSleeve
    ) {
        BedrockPlayerSkins.HandVisibility visibility = BedrockPlayerSkins.firstPersonHand(skinTexture, right, hasSleeve);
        // With neither arm nor sleeve visible nothing is submitted, including the persona layers.
        if (!visibility.arm() && !visibility.sleeve()) {
            return;
        }
        ModelPart arm = BedrockPersonaLayer.prepareHand((PlayerModel) model, right, visibility.sleeve());
        // When only the sleeve shows, the arm part is still submitted with its own cubes skipped,
        // so its children are drawn.
        arm.skipDraw = !visibility.arm();
        collector.submitModelPart(
            arm, poseStack, nativeMaterial(skinTexture), packedLight, OverlayTexture.NO_OVERLAY, null
        );
        for (BedrockPersonaLayer layer : personaLayers) {
            layer.submitHand(poseStack, collector, packedLight, right, visibility.sleeve());
        }
    }

    private RenderType nativeMaterial(Identifier texture) {
        MaterialKey key = new MaterialKey(texture, BedrockActorRenderTypes.usesNetherLighting());
        // The material is a single-texture cutout with identity UVs and no extra flag, created on
        // the first request for each key.
        return nativeMaterials.computeIfAbsent(key, value -> BedrockActorRenderTypes.create(
            List.of(value.texture()), BedrockActorMaterialDefinitions.Material.CUTOUT, false, 1.0F,
            BedrockActorUvTransform.IDENTITY, value.netherLighting()
        ));
    }

    private record MaterialKey(Identifier texture, boolean netherLighting) {
    }

    record Surface(PlayerModel model, Identifier texture) {
    }
}

// Stand-in for the game's net.minecraft.client.renderer.entity.player.AvatarRenderer.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.phys.Vec3;

/** Draws players: the player model with the skin texture, then its layers. */
public class AvatarRenderer<T extends Avatar> extends EntityRenderer<T, AvatarRenderState> implements RenderLayerParent<AvatarRenderState, PlayerModel> {
    protected PlayerModel model;
    protected final List<RenderLayer<AvatarRenderState, PlayerModel>> layers = new ArrayList<>();
    private final boolean slim;

    public AvatarRenderer(final EntityRendererProvider.Context context, final boolean slim) {
        super(context);
        this.slim = slim;
    }

    @Override
    public PlayerModel getModel() {
        return this.model;
    }

    public final boolean addLayer(final RenderLayer<AvatarRenderState, PlayerModel> layer) {
        return this.layers.add(layer);
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    public Identifier getTextureLocation(final AvatarRenderState state) {
        return state.skin.body().texturePath();
    }

    /** Invisible players are drawn translucent, spectators not at all, glowing-only ones as an outline. */
    protected RenderType getRenderType(final AvatarRenderState state, final boolean visible, final boolean translucent, final boolean glowing) {
        final Identifier texture = this.getTextureLocation(state);
        if (translucent) return RenderTypes.entityTranslucent(texture);
        if (visible) return this.model.renderType(texture);
        // Here a glowing-only player gets the translucent entity type, where the game uses the
        // outline type so only the outline shows.
        return glowing ? RenderTypes.entityTranslucent(texture) : null;
    }

    public Vec3 getRenderOffset(final AvatarRenderState state) {
        return state.isCrouching ? new Vec3(0.0, state.scale * -2.0 / 16.0, 0.0) : Vec3.ZERO;
    }

    @Override
    public void submit(final AvatarRenderState state, final PoseStack poseStack, final SubmitNodeCollector collector, final CameraRenderState camera) {
        // No body rotation, scale or flip is put on the pose stack here; the game's living-entity
        // renderer sets those up before submitting the model and its layers.
        this.model.setupAnim(state);
        // Translucent and glowing are always false here, so an invisible player submits no model;
        // the game works both out from the state.
        final RenderType type = this.getRenderType(state, !state.isInvisible, false, false);
        if (type != null) collector.submitModel(this.model, state, poseStack, type, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        for (final RenderLayer<AvatarRenderState, PlayerModel> layer : this.layers) layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
    }

    /** The first-person right arm in the skin, its sleeve shown when the skin has one. */
    public void renderRightHand(final PoseStack poseStack, final SubmitNodeCollector collector, final int packedLight, final Identifier skinTexture, final boolean hasSleeve) {
        // Nothing resets the arm's pose here, so it keeps whatever the last setupAnim left; the
        // game resets the model pose first.
        this.model.rightSleeve.visible = hasSleeve;
        collector.submitModelPart(this.model.rightArm, poseStack, this.model.renderType(skinTexture), packedLight, OverlayTexture.NO_OVERLAY, null);
    }

    /** The first-person left arm in the skin, its sleeve shown when the skin has one. */
    public void renderLeftHand(final PoseStack poseStack, final SubmitNodeCollector collector, final int packedLight, final Identifier skinTexture, final boolean hasSleeve) {
        this.model.leftSleeve.visible = hasSleeve;
        collector.submitModelPart(this.model.leftArm, poseStack, this.model.renderType(skinTexture), packedLight, OverlayTexture.NO_OVERLAY, null);
    }

    public boolean slim() {
        return this.slim;
    }
}

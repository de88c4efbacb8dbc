// Stand-in for the game's net.minecraft.client.renderer.ItemInHandRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/** Submits the first-person hands and what they hold, from the frame's first-person state. */
public class ItemInHandRenderer {
    private final EntityRenderDispatcher entityRenderDispatcher;

    public ItemInHandRenderer(final EntityRenderDispatcher entityRenderDispatcher) {
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    /**
     * Both hands, swayed against the view's turning; an empty main hand shows the player's arm in
     * the skin the avatar state carries.
     */
    public void submitHandsWithItems(final float partialTick, final PoseStack poseStack, final SubmitNodeCollector collector, final LocalPlayer player,
                                     final AvatarRenderState avatar, final FirstPersonHandsAndItemsRenderState state, final int packedLight) {
        // No per-arm equip or swing offsets are applied here, unlike the game, which moves each
        // arm by its equip and attack progress before submitting it.
        poseStack.pushPose();
        poseStack.mulPose(new Quaternionf().rotationX((float) Math.toRadians(this.swayRotation(true, player, partialTick)))
            .rotateY((float) Math.toRadians(this.swayRotation(false, player, partialTick))));
        this.submitArmWithItem(player, avatar, InteractionHand.MAIN_HAND, state.mainHandItem, poseStack, collector, packedLight);
        this.submitArmWithItem(player, avatar, InteractionHand.OFF_HAND, state.offHandItem, poseStack, collector, packedLight);
        poseStack.popPose();
    }

    /** How far the hands lag behind the view as it turns, in degrees: a tenth of the turn since the last tick. */
    protected float swayRotation(final boolean pitch, final LocalPlayer player, final float partialTick) {
        // The turn is measured against last tick's view rotation here; the game measures it
        // against the player's lagging bob rotations, interpolated by the partial tick.
        return pitch ? (player.getViewXRot(partialTick) - player.xRotO) * 0.1F : (player.getViewYRot(partialTick) - player.yRotO) * 0.1F;
    }

    private void submitArmWithItem(final LocalPlayer player, final AvatarRenderState avatar, final InteractionHand hand, final ItemStack stack,
                                   final PoseStack poseStack, final SubmitNodeCollector collector, final int packedLight) {
        final HumanoidArm main = player.getMainArm();
        final HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? main : main == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        if (!stack.isEmpty()) {
            this.submitItem(player, stack, arm, poseStack, collector, packedLight);
        } else if (hand == InteractionHand.MAIN_HAND && !player.isInvisible()) {
            this.submitPlayerArm(poseStack, collector, packedLight, arm, player, avatar);
        }
    }

    private void submitPlayerArm(final PoseStack poseStack, final SubmitNodeCollector collector, final int packedLight, final HumanoidArm arm,
                                 final LocalPlayer player, final AvatarRenderState avatar) {
        final AvatarRenderer<?> renderer = this.entityRenderDispatcher.getPlayerRenderer(player);
        if (renderer == null || avatar.skin == null || avatar.skin.body() == null) return;
        // The sleeve flag is always true here, where the game passes whether the player has that
        // sleeve part shown.
        if (arm == HumanoidArm.RIGHT) renderer.renderRightHand(poseStack, collector, packedLight, avatar.skin.body().texturePath(), true);
        else renderer.renderLeftHand(poseStack, collector, packedLight, avatar.skin.body().texturePath(), true);
    }

    /** Held items are drawn by the item renderer, which the stand-in has not. */
    private void submitItem(final LocalPlayer player, final ItemStack stack, final HumanoidArm arm, final PoseStack poseStack,
                            final SubmitNodeCollector collector, final int packedLight) {
    }
}

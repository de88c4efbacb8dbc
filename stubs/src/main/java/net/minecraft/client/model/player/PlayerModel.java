// Stand-in for the game's net.minecraft.client.model.player.PlayerModel.
package net.minecraft.client.model.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.HumanoidArm;

/**
 * The player model: head, body, arms and legs under the root, each with its outer layer (hat,
 * jacket, sleeves, pants) as a child. Posed from the head rotation and the walk cycle.
 */
public class PlayerModel extends Model<AvatarRenderState> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart jacket;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightSleeve;
    public final ModelPart leftSleeve;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public final ModelPart rightPants;
    public final ModelPart leftPants;
    private final boolean slim;

    public PlayerModel(final ModelPart root, final boolean slim) {
        super(root, RenderTypes::entityTranslucent);
        this.slim = slim;
        this.head = root.getChild("head");
        this.hat = this.head.getChild("hat");
        this.body = root.getChild("body");
        this.jacket = this.body.getChild("jacket");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightSleeve = this.rightArm.getChild("right_sleeve");
        this.leftSleeve = this.leftArm.getChild("left_sleeve");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
        this.rightPants = this.rightLeg.getChild("right_pants");
        this.leftPants = this.leftLeg.getChild("left_pants");
    }

    public boolean slim() {
        return this.slim;
    }

    @Override
    public void setupAnim(final AvatarRenderState state) {
        super.setupAnim(state);
        this.head.yRot = state.yRot * ((float) Math.PI / 180.0F);
        this.head.xRot = state.xRot * ((float) Math.PI / 180.0F);
        // The game's humanoid pose also handles arm poses, attack swings, swimming, riding and
        // more; this sets only the head turn, a walk swing of arms and legs and the crouch lean.
        final float swing = (float) Math.cos(state.walkAnimationPos * 0.6662F) * state.walkAnimationSpeed;
        this.rightArm.xRot = swing;
        this.leftArm.xRot = -swing;
        this.rightLeg.xRot = -1.4F * swing;
        this.leftLeg.xRot = 1.4F * swing;
        if (state.isCrouching) {
            this.body.xRot = 0.5F;
            this.head.y += 4.2F;
        }
    }

    /** Moves the pose stack to the hand of the given arm. */
    public void translateToHand(final AvatarRenderState state, final HumanoidArm arm, final PoseStack poses) {
        this.root.translateAndRotate(poses);
        (arm == HumanoidArm.RIGHT ? this.rightArm : this.leftArm).translateAndRotate(poses);
    }
}

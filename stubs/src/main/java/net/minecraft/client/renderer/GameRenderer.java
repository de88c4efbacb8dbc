// Stand-in for the game's net.minecraft.client.renderer.GameRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;

import org.joml.Matrix4f;

/** Draws each frame from the main camera. */
public class GameRenderer {
    private final Camera.Main mainCamera = new Camera.Main();
    private final GameRenderState gameRenderState = new GameRenderState();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer(new EntityRenderDispatcher());
    private Matrix4f handProjection = new Matrix4f();

    public Camera mainCamera() {
        return this.mainCamera;
    }

    public GameRenderState gameRenderState() {
        return this.gameRenderState;
    }

    /**
     * The first-person hands over the level: their own projection (the plain field of view, near
     * plane 0.05), the view bobbing when the option is on, then the hands and what they hold.
     */
    public void renderItemInHand(final float partialTick, final LocalPlayer player, final AvatarRenderState avatar,
                                 final FirstPersonHandsAndItemsRenderState hands, final SubmitNodeCollector collector, final int packedLight) {
        // The field of view is fixed at 70 degrees here, where the game takes it from the player's
        // field-of-view option.
        this.handProjection = this.getProjectionMatrix(70.0F, 0.05F);
        final PoseStack poses = new PoseStack();
        if (Minecraft.getInstance().options.bobView().get()) this.bobView(poses, partialTick);
        this.itemInHandRenderer.submitHandsWithItems(partialTick, poses, collector, player, avatar, hands, packedLight);
    }

    /** A perspective of this field of view in degrees, from the near plane out. */
    public Matrix4f getProjectionMatrix(final float fov, final float nearPlane) {
        final Window window = Minecraft.getInstance().getWindow();
        // The far plane is fixed at 1024 here, where the game derives it from the render distance.
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) window.getWidth() / window.getHeight(), nearPlane, 1024.0F);
    }

    /** The walking bob of the view; the stand-in's player keeps no walk distance, so it bobs by none. */
    protected void bobView(final PoseStack poses, final float partialTick) {
    }
}

// Stand-in for the game's net.minecraft.client.renderer.SubmitNodeCollector.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.UvMapping;

/** Collects what a frame draws, in numbered order groups. */
public interface SubmitNodeCollector {
    SubmitNodeCollector order(int order);

    <S> void submitModel(Model<? super S> model, S state, PoseStack poses, RenderType type, int light, int overlay, int color, UvMapping uv, int outlineColor);

    default <S> void submitModel(final Model<? super S> model, final S state, final PoseStack poses, final RenderType type, final int light, final int overlay, final int outlineColor) {
        this.submitModel(model, state, poses, type, light, overlay, -1, null, outlineColor);
    }

    void submitModelPart(ModelPart part, PoseStack poses, RenderType type, int light, int overlay, UvMapping uv);
}

// Stand-in for the game's net.minecraft.client.renderer.SubmitNodeCollection.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.UvMapping;

import org.joml.Matrix4f;

/** One order group of a frame's submissions: the posed model or part, with its render type and pose. */
public class SubmitNodeCollection implements SubmitNodeCollector {
    private final List<Submission> submissions = new ArrayList<>();

    @Override
    public SubmitNodeCollector order(final int order) {
        return this;
    }

    @Override
    public <S> void submitModel(final Model<? super S> model, final S state, final PoseStack poses, final RenderType type, final int light,
                                final int overlay, final int color, final UvMapping uv, final int outlineColor) {
        model.setupAnim(state);
        // The UV mapping and outline colour are not recorded here, while the game keeps the
        // outline colour so glowing models get their outline.
        this.submissions.add(new Submission(model.root(), type, new Matrix4f(poses.last().pose()), light, overlay, color));
    }

    @Override
    public void submitModelPart(final ModelPart part, final PoseStack poses, final RenderType type, final int light, final int overlay, final UvMapping uv) {
        this.submissions.add(new Submission(part, type, new Matrix4f(poses.last().pose()), light, overlay, -1));
    }

    public List<Submission> submissions() {
        return this.submissions;
    }

    /** One recorded draw. */
    public record Submission(ModelPart part, RenderType type, Matrix4f pose, int light, int overlay, int color) {
    }
}

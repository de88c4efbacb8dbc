// Stand-in for the game's net.minecraft.client.model.Model.
package net.minecraft.client.model;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** A tree of parts posed from a render state of type {@code S}, drawn with a render type chosen per texture. */
public abstract class Model<S> {
    protected final ModelPart root;
    protected final Function<Identifier, RenderType> renderType;

    protected Model(final ModelPart root, final Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
    }

    public final RenderType renderType(final Identifier texture) {
        return this.renderType.apply(texture);
    }

    public final ModelPart root() {
        return this.root;
    }

    public final List<ModelPart> allParts() {
        return this.root.getAllParts();
    }

    /** Poses the parts for the state; the base model returns every part to its initial pose. */
    public void setupAnim(final S state) {
        this.resetPose();
    }

    public final void resetPose() {
        for (final ModelPart part : this.allParts()) part.resetPose();
    }

    /** A model with nothing to pose from a state. */
    public static class Simple extends Model<Object> {
        public Simple(final ModelPart root, final Function<Identifier, RenderType> renderType) {
            super(root, renderType);
        }
    }
}

// Stand-in for the game's net.minecraft.client.renderer.entity.layers.RenderLayer.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Something drawn on top of an entity's model, such as armour or a cape. */
public abstract class RenderLayer<S extends EntityRenderState, M> {
    private final RenderLayerParent<S, M> renderer;

    protected RenderLayer(final RenderLayerParent<S, M> renderer) {
        this.renderer = renderer;
    }

    public M getParentModel() {
        return this.renderer.getModel();
    }

    public abstract void submit(PoseStack poses, SubmitNodeCollector collector, int light, S state, float yaw, float pitch);
}

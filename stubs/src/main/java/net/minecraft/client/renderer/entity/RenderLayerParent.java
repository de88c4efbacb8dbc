// Stand-in for the game's net.minecraft.client.renderer.entity.RenderLayerParent.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** A renderer that layers are added to, exposing its model. */
public interface RenderLayerParent<S extends EntityRenderState, M> {
    M getModel();
}

// Stand-in for the game's net.minecraft.client.renderer.entity.EntityRenderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity: copies what it needs into a render state, then submits it. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRendererProvider.Context context;

    protected EntityRenderer(final EntityRendererProvider.Context context) {
        this.context = context;
    }

    public abstract S createRenderState();

    /** A fresh state filled from the entity. */
    public final S createRenderState(final T entity, final float partialTick) {
        final S state = this.createRenderState();
        this.extractRenderState(entity, state, partialTick);
        state.shadowRadius = this.getShadowRadius(state);
        return state;
    }

    public void extractRenderState(final T entity, final S state, final float partialTick) {
        state.ageInTicks = entity.tickCount + partialTick;
        state.isInvisible = entity.isInvisible();
    }

    protected float getShadowRadius(final S state) {
        // Always 0 here, where the game returns the shadow radius the renderer was set up with.
        return 0.0F;
    }

    public void submit(final S state, final PoseStack poseStack, final SubmitNodeCollector collector, final CameraRenderState camera) {
    }
}

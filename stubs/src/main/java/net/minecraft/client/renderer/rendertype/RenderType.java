// Stand-in for the game's net.minecraft.client.renderer.rendertype.RenderType.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

/** A named way of drawing: a render setup ready to be prepared for a frame. */
public class RenderType {
    private final String name;
    private final RenderSetup setup;

    protected RenderType(final String name, final RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(final String name, final RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public RenderPipeline pipeline() {
        return this.setup.pipeline();
    }

    public RenderSetup setup() {
        return this.setup;
    }

    /** Resolves the setup for drawing this frame. */
    public PreparedRenderType prepare() {
        return new PreparedRenderType(this);
    }

    @Override
    public String toString() {
        return this.name;
    }
}

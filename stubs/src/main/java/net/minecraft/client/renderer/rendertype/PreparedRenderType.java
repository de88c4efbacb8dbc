// Stand-in for the game's net.minecraft.client.renderer.rendertype.PreparedRenderType.
package net.minecraft.client.renderer.rendertype;

/** A render type resolved for one frame's drawing. */
public class PreparedRenderType {
    private final RenderType type;

    public PreparedRenderType(final RenderType type) {
        this.type = type;
    }

    public RenderType type() {
        return this.type;
    }
}

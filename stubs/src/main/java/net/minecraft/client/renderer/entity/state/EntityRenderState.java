// Stand-in for the game's net.minecraft.client.renderer.entity.state.EntityRenderState.
package net.minecraft.client.renderer.entity.state;

/** What an entity renderer copied out of the entity for one frame. */
public class EntityRenderState {
    public float ageInTicks;
    public boolean isInvisible;
    public int outlineColor;
    public int lightCoords = 15728880;
    public float shadowRadius;
}

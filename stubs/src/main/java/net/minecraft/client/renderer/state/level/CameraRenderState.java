// Stand-in for the game's net.minecraft.client.renderer.state.level.CameraRenderState.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

/** The camera as seen by this frame's renderers. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public boolean initialized;
}
